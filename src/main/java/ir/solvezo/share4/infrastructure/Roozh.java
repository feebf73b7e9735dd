package ir.solvezo.share4.infrastructure;

/**
 * Converts Gregorian dates to the Persian (Solar Hijri) calendar.
 */
public class Roozh {
	private int year, month, day;

	public void GregorianToPersian(int gYear, int gMonth, int gDay) {
		int[] daysBeforeMonth = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
		// Leap days are counted up to the year of the coming March.
		int gy2 = gMonth > 2 ? gYear + 1 : gYear;
		long days = 355666 + 365L * gYear + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
				+ gDay + daysBeforeMonth[gMonth - 1];
		// 12053 days make a 33-year cycle, 1461 days a 4-year one.
		year = (int) (-1595 + 33 * (days / 12053));
		days %= 12053;
		year += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			year += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		// The first six months have 31 days, the next ones 30.
		if (days < 186) {
			month = (int) (1 + days / 31);
			day = (int) (1 + days % 31);
		} else {
			month = (int) (7 + (days - 186) / 30);
			day = (int) (1 + (days - 186) % 30);
		}
	}

	@Override
	public String toString() {
		return year + "/" + month + "/" + day;
	}
}
