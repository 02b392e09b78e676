package com.drarinex.util;

import java.io.PrintStream;

/**
 * Implements a simple, text-based ticker.
 * <p>
 * The ticker will write a header on a call to {@link TextTicker#start()} and will write a trailer
 * (e.g., a new line) on a call to {@link TextTicker#stop()}. Calls to {@link TextTicker#increment()} output
 * progress characters as necessary to adhere to the constructor-specified number of maximum ticks for the
 * ticker. Progress characters will not be emitted above the maximum number of ticks specified in the
 * ticker initializer.
 */
public class TextTicker implements Ticker {
  private final PrintStream out;
  private final String title;
  private final int maxTicks;
  private int ticks = 0;
  private static final char PROGRESS_CHAR = '*';  // Emitted in increment()
  /**
   * This string is 52 characters long, and that length sets the full width of the progress bar.
   */
  private static final String HEADER = "|0----------25-----------50----------75---------100|";


  /**
   * Construct a ticker with the specified number of maximum ticks.
   * <p>
   * The ticker has no title, so none is printed with its header.
   *
   * @param out The stream on which to emit the ticker.
   * @param maxTicks The maximum number of ticks for the progress ticker. This value is used
   *                 to calculate the percent complete for the ticker.
   * @exception IllegalArgumentException When the specified number of maximum ticks is either
   *                                     negative or when the print stream is {@code null}.
   */
  public TextTicker(PrintStream out, int maxTicks) {
    validateConstructorArgs(out, null, maxTicks);
    this.out = out;
    this.title = null;
    this.maxTicks = maxTicks;
  }


  /**
   * Construct a ticker with the specified title and number of maximum ticks.
   * <p>
   * The ticker will print an appropriate header for each started ticker. When
   * the supplied title is null, the ticker will not print the title.
   *
   * @param out The stream on which to emit the ticker.
   * @param title The title to use for ticker. When {@code null}, no title printed for the ticker.
   * @param maxTicks The maximum number of ticks for the progress ticker. This value is used
   *                 to calculate the percent complete for the ticker.
   * @exception IllegalArgumentException When the specified number of maximum ticks is either
   *                                     negative or when the print stream is {@code null}.
   */
  public TextTicker(PrintStream out, String title, int maxTicks) {
    validateConstructorArgs(out, null, maxTicks);
    this.out = out;
    this.title = title;
    this.maxTicks = maxTicks;
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Ticker#start()
   */
  @Override
  public void start() {
    if (null != title) { out.println(title); }
    out.println(HEADER);
    out.flush();
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Ticker#increment()
   */
  @Override
  public void increment() {
    int width = HEADER.length();
    if (maxTicks > 0) {             // Do nothing for a max ticks of 0
      // n is the number of characters already printed and goal is the count after this tick. For
      // example, with maxTicks 4, each tick prints 13 characters, and after four ticks all 52 are
      // printed.
      int n = (ticks * width) / maxTicks;
      int goal = ((ticks + 1) * width) / maxTicks;
      // Extra ticks past maxTicks would push goal beyond the header. With the cap, n is already at
      // or above goal, so nothing more is printed.
      if (goal > width) { goal = width; }  // Do not print more chars than the width of a header
      while (n < goal) {
        out.print(PROGRESS_CHAR);
        n++;
      }
      out.flush();
      // ticks keeps counting past maxTicks, so getTicks can return more than getMaxTicks.
      ticks++;
    }
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Ticker#complete()
   */
  @Override
  public void complete() {
    int width = HEADER.length();
    // With zero max ticks, nothing was printed by increment, so this prints all 52 characters.
    // With ticks at or above maxTicks, n reaches the width and nothing is added.
    int n = (0 == maxTicks) ? 0 : (ticks * width) / maxTicks;  // Deal with 0/100% case
    for (int i = n; i < width; i++) {
      out.print(PROGRESS_CHAR);
    }
    out.flush();
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Ticker#stop()
   */
  @Override
  public void stop() {
    out.println();
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Ticker#getTitle()
   */
  @Override
  public String getTitle() {
    return title;
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Ticker#getTicks()
   */
  @Override
  public int getTicks() {
    return ticks;
  }


  /* (non-Javadoc)
   * @see com.drarinex.util.Ticker#getMaxTicks()
   */
  @Override
  public int getMaxTicks() {
    return maxTicks;
  }


  /**
   * title is accepted but not checked, so a null title is allowed.
   */
  private void validateConstructorArgs(PrintStream out, String title, int maxTicks) {
    if (null == out) {
      throw new IllegalArgumentException("The output print stream cannot be null.");
    }
    if (maxTicks < 0) {
      throw new IllegalArgumentException("The maximum number of ticks for the ticker must be non-negative.");
    }
  }
}
