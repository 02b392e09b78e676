package com.drarinex.util;

/**
 * A simple progress ticker.
 */
public interface Ticker {

  /**
   * Starts the ticker.
   * 
   * Note that the number of ticks are limited by 
   * the maximum number of ticks. Extra ticks
   * out of that limit are discarded.
   */
  public void start(); 

  /**
   * Increments the ticker
   */
  public void increment();

  /**
   * This method should be called to make the indicator show that
   * it has reached 100%.
   */
  public void complete();

  /**
   * Truncates a ticker signaling that it is done.
   */
  public void stop();

  /**
   * Returns the text printed by this when the ticker
   * was started. 
   *
   * @return {@code null} if the ticker was started with no text,
   * and the text otherwise.
   */
  public String getTitle();

  /**
   * Returns the maximum number of ticks that this ticker can 
   * draw.
   * @return the maximum number of ticks as supplied to the 
   * ticker when it was initialized.
   */
  public int getMaxTicks();

  /**
   * Returns the current number of ticks drawn by the ticker.
   * @return the number of ticks so far.
   */
  public int getTicks();
}
