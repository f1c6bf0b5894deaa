/*
 * Computes Fibonacci numbers iteratively in long arithmetic.
 */
package com.nordenia.leaplibrary.commons.utils;

public class Fibonacci {

	/**
	 * fib(0) = 0, fib(1) = fib(2) = 1, fib(3) = 2 ...; 0 for negative n.
	 */
	public static long fib(int n) {
		long previous = 0;
		long current = 0;
		if (n > 0) {
			current = 1;
			// For n = 3 the two passes move current from 1 to 1 to 2; above n = 92 the long wraps.
			for (int i = 1; i < n; i++) {
				long next = previous + current;
				previous = current;
				current = next;
			}
		}
		return current;
	}
}
