package org.ocamljava.runtime.primitives.otherlibs.labltk;

import java.util.ArrayList;

import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: Tcl list splitting for the
 * Tk binding.
 */
public final class CltkMisc {

  /**
   * A Tcl list string into an OCaml list of strings: words separated by white space, braced words
   * (nested braces kept, backslashes kept as written), double-quoted words and backslash escapes.
   */
  public static Value camltk_splitlist(Value list) {
    String s = list.asString();
    ArrayList<String> words = new ArrayList<>();
    int i = 0;
    while (true) {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
      if (i == s.length()) {
        break;
      }
      StringBuilder word = new StringBuilder();
      if (s.charAt(i) == '{') {
        for (int depth = 1; ; i++) {
          char c = s.charAt(i + 1);
          if (c == '\\') {
            word.append(c).append(s.charAt(i + 2));
            i++;
            continue;
          }
          depth += c == '{' ? 1 : c == '}' ? -1 : 0;
          if (depth == 0) {
            break;
          }
          word.append(c);
        }
        i += 2;
      } else {
        boolean quoted = s.charAt(i) == '"';
        if (quoted) {
          i++;
        }
        while (i < s.length() && (quoted ? s.charAt(i) != '"' : !Character.isWhitespace(s.charAt(i)))) {
          char c = s.charAt(i++);
          if (c == '\\' && i < s.length()) {
            c = s.charAt(i++);
            c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
          }
          word.append(c);
        }
        if (quoted) {
          i++;
        }
      }
      words.add(word.toString());
    }
    Value result = Value.ZERO;
    for (int w = words.size() - 1; w >= 0; w--) {
      result = Value.createBlock(0, Value.createString(words.get(w)), result);
    }
    return result;
  }
}
