/*
 * Holds one purchasable subscription row, and toString shows it as its title with its price in
 * brackets.
 */
package com.nordenia.stencil.lib.buy.entity;

public class Subscription {

  public String sku;
  public String title;
  public String price;
  public boolean selected;

  @Override
  public String toString() {
    return title + " (" + price + ")";
  }
}
