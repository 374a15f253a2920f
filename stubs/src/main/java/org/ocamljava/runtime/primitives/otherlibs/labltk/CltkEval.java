package org.ocamljava.runtime.primitives.otherlibs.labltk;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ocamljava.runtime.kernel.Fail;
import org.ocamljava.runtime.kernel.Fail$Exception;
import org.ocamljava.runtime.kernel.Fatal$Exception;
import org.ocamljava.runtime.kernel.NativeApply;
import org.ocamljava.runtime.primitives.stdlib.Callback;
import org.ocamljava.runtime.values.Value;

/**
 * Stand-in for the runtime these compiled modules are linked against: Tcl evaluation for the Tk
 * binding, done by one real wish process that reads a command a line on its standard input.
 */
public final class CltkEval {

  /**
   * Answers each command with its completion code and the byte length of its result, then the
   * result. camlcb, run by Tk as a callback, sends the notice "callback" with its arguments and
   * serves further commands until the line "return"; a quoted command never reads as that word.
   */
  private static final String SCRIPT = String.join("\n",
      "fconfigure stdin -encoding utf-8 -translation lf",
      "fconfigure stdout -translation binary",
      "proc reply {code text} {",
      "  set bytes [encoding convertto utf-8 $text]",
      "  puts -nonewline \"$code [string length $bytes]\\n$bytes\"",
      "  flush stdout",
      "}",
      "proc serve {} {",
      "  while {[gets stdin line] >= 0 && $line ne \"return\"} {",
      "    reply [catch {uplevel #0 $line} result] $result",
      "  }",
      "}",
      "proc camlcb {args} {",
      "  reply callback $args",
      "  serve",
      "}",
      "serve",
      "exit",
      "");

  private static OutputStream commands;
  private static InputStream answers;

  /**
   * Tk's result for the command, a block of arguments, each a word (tag 0 [s]) or a list of
   * arguments spliced in place (tag 1 [list]). A Tcl error raises the exception registered as
   * "tkerror" with Tk's message.
   */
  public static synchronized Value camltk_tcl_direct_eval(Value command) throws Fail$Exception, Fatal$Exception {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < command.size(); i++) {
      append(command.get(i), line);
    }
    try {
      if (commands == null) {
        File script = File.createTempFile("cltk", ".tcl");
        script.deleteOnExit();
        Files.writeString(script.toPath(), SCRIPT);
        Process wish = new ProcessBuilder("wish", script.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        commands = wish.getOutputStream();
        answers = new BufferedInputStream(wish.getInputStream());
      }
      send(line.substring(1));
      while (true) {
        StringBuilder header = new StringBuilder();
        for (int c = answers.read(); c != '\n'; c = answers.read()) {
          if (c < 0) {
            throw new Fatal$Exception("wish ended");
          }
          header.append((char) c);
        }
        String code = header.substring(0, header.indexOf(" "));
        String text = new String(answers.readNBytes(Integer.parseInt(header.substring(code.length() + 1))), StandardCharsets.UTF_8);
        if (code.equals("callback")) {
          Value words = CltkMisc.camltk_splitlist(Value.createString(text));
          NativeApply.apply(Callback.caml_named_value("camlcb"), words.get0(), words.get1());
          send("return");
        } else if (code.equals("1")) {
          Fail.raise(Value.createBlock(0, Callback.caml_named_value("tkerror"), Value.createString(text)));
        } else {
          return Value.createString(text);
        }
      }
    } catch (IOException cause) {
      throw new Fatal$Exception(cause);
    }
  }

  /** Appends the argument's words, each quoted so that Tcl reads it back unchanged. */
  private static void append(Value argument, StringBuilder line) {
    if (argument.getTag() == 1) {
      for (Value list = argument.get0(); list.asLong() != 0; list = list.get1()) {
        append(list.get0(), line);
      }
      return;
    }
    line.append(" \"");
    for (char c : argument.get0().asString().toCharArray()) {
      line.append(c == '\n' ? "\\n" : "\\\"$[]".indexOf(c) >= 0 ? "\\" + c : String.valueOf(c));
    }
    line.append('"');
  }

  private static void send(String line) throws IOException {
    commands.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    commands.flush();
  }
}
