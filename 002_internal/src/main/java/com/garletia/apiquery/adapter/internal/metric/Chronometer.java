/*
 * Measures elapsed wall-clock milliseconds: obtain one with create(), call start() to record the
 * begin time, then read getMilliseconds() as often as needed.
 */
package com.garletia.apiquery.adapter.internal.metric;

public class Chronometer {

  private long begin;

  private Chronometer() {
  }

  public Chronometer start() {
    begin = System.currentTimeMillis();
    return this;
  }

  public long getMilliseconds() {
    return System.currentTimeMillis() - begin;
  }

  public static Chronometer create() {
    return new Chronometer();
  }
}
