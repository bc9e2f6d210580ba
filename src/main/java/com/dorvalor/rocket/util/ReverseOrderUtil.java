/*
 * Two comparators sort episodes by their order field, UPCOMPARATOR ascending and DOWNCOMPARATOR
 * descending.
 */
package com.dorvalor.rocket.util;

import com.dorvalor.rocket.pojo.Episode;

import java.util.Comparator;

public class ReverseOrderUtil {
	public static final Comparator<Episode> UPCOMPARATOR = new Comparator<Episode>() {
		@Override
		public int compare(Episode lhs, Episode rhs) {
			return lhs.order - rhs.order;
		}
	};

	public static final Comparator<Episode> DOWNCOMPARATOR = new Comparator<Episode>() {
		@Override
		public int compare(Episode lhs, Episode rhs) {
			return rhs.order - lhs.order;
		}
	};
}
