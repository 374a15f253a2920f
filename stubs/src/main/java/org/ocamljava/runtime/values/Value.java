package org.ocamljava.runtime.values;

import java.lang.invoke.MethodHandle;
import java.util.Arrays;

/**
 * Stand-in for the runtime these compiled modules are linked against: one class for every value,
 * an immediate number, a string, a block of fields with a tag, or a closure, a block whose code
 * takes its arity's arguments (and the closure itself as one more, last parameter when it reads
 * its environment, the fields from 2 on).
 */
public final class Value {

  private static final int IMMEDIATE_TAG = 1000;
  private static final int STRING_TAG = 252;
  private static final int CLOSURE_TAG = 247;

  public static final Value ZERO = createLong(0);
  public static final Value UNIT = ZERO;

  private final int tag;
  private final long number;
  private final String string;
  private final Value[] fields;
  private MethodHandle code;
  private int arity;

  private Value(int tag, long number, String string, Value[] fields) {
    this.tag = tag;
    this.number = number;
    this.string = string;
    this.fields = fields;
  }

  public static Value createLong(long number) {
    return new Value(IMMEDIATE_TAG, number, null, null);
  }

  public static Value createString(String string) {
    return new Value(STRING_TAG, 1, string, null);
  }

  public static Value createBlock(int tag, Value... fields) {
    return new Value(tag, 1, null, fields);
  }

  public static Value createClosure(long size) {
    Value[] fields = new Value[(int) size];
    Arrays.fill(fields, ZERO);
    return new Value(CLOSURE_TAG, 1, null, fields);
  }

  public static Value createClosure(MethodHandle code) {
    return createClosure(code, 1);
  }

  public static Value createClosure(MethodHandle code, int arity) {
    return createClosure(2).setClosure(code, arity);
  }

  public Value setClosure(MethodHandle code) {
    return setClosure(code, 1);
  }

  public Value setClosure(MethodHandle code, int arity) {
    this.code = code;
    this.arity = arity;
    return this;
  }

  public MethodHandle getClosureCode() {
    return code;
  }

  public int getClosureArity() {
    return arity;
  }

  /** An immediate's number; a non-zero number for any block or string. */
  public long asLong() {
    return number;
  }

  /** The string, or null for any other value. */
  public String asString() {
    return string;
  }

  public int getTag() {
    return tag;
  }

  /** An immediate's number; -(tag + 1) for a block. */
  public int switchTag() {
    return tag == IMMEDIATE_TAG ? (int) number : -(tag + 1);
  }

  public int size() {
    return fields.length;
  }

  public Value get(int index) {
    return fields[index];
  }

  public void set(int index, Value value) {
    fields[index] = value;
  }

  public Value get0() {
    return fields[0];
  }

  public Value get1() {
    return fields[1];
  }

  public Value get2() {
    return fields[2];
  }

  public Value get3() {
    return fields[3];
  }

  public Value get4() {
    return fields[4];
  }

  public Value get5() {
    return fields[5];
  }

  public Value get6() {
    return fields[6];
  }

  public Value get7() {
    return fields[7];
  }

  public void set0(Value value) {
    fields[0] = value;
  }

  public void set1(Value value) {
    fields[1] = value;
  }

  public void set2(Value value) {
    fields[2] = value;
  }

  public void set3(Value value) {
    fields[3] = value;
  }

  public void set4(Value value) {
    fields[4] = value;
  }

  public void set5(Value value) {
    fields[5] = value;
  }

  public void set6(Value value) {
    fields[6] = value;
  }

  public void set7(Value value) {
    fields[7] = value;
  }
}
