package app.board;

import java.util.Locale;

import app.board.SgfDocument.PropertyType;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

/**
 * Bit flags: 1 main time, 2 overtime periods, 4 byo-yomi ('x') rather than Canadian ('/'), 8
 * stopwatch, 16 no time control. Each constant is one shared instance, so the arrays below are
 * shared by every holder of that constant and overwritten by each fromNode call.
 */
public enum TimeControl {
	ABSOLUTE(1),
	CANADIAN(3),
	JAPANESE(7),
	STOPWATCH(8),
	NONE(16),
	UNKNOWN(0);
	
	public final int flags;
	/**
	 * Slots 0 and 1 hold per-player values; slot 2 is used only by toString for stopwatch or no
	 * time control.
	 */
	public final float[] seconds = { 0, 0, 0 };
	public final float[] periods = { 0, 0, 5 };
	public final int[] stones = { 0, 0, 1 };
	public boolean dual;
	public boolean changed = false;
	
	TimeControl(int flags) {
		this.flags = flags;
	}
	
	/**
	 * Builds a time control from the OT and TM properties, e.g. OT "25/600" with TM "3600" gives
	 * CANADIAN with 3600 s main time and 25 stones per 600 s.
	 */
	public static TimeControl fromNode(SgfDocument.GameNode node) {
		final int[] s = new int[2];
		final int[] p = new int[2];
		final int[] r = new int[2];
		boolean unequal = false;
		boolean canadian = false;
		boolean jp = false;
		if (node.hasProperty(PropertyType.OT)) {
			String ot = node.properties.getCleanText(PropertyType.OT);
	    	// find out if data looks sane
	    	if (ot != null) {
	    		// look for first digit
	    		int pos0=0;
	    		// If OT has no digit at all, pos0 ends at the length and nothing below is parsed.
	    		for (;pos0<ot.length() && !Character.isDigit(ot.charAt(pos0)); pos0++) {}
	    		// look for separator: '/' or 'x'
	    		int pos1=pos0+1;
		    	for (;pos1<ot.length(); pos1++) {
		    		// The assignments record which separator was found; if none is found, both
		    		// flags stay false and pos2 runs past the end, so no numbers are parsed.
		    		if (canadian = ot.charAt(pos1) == '/') break;
		    		if (jp = ot.charAt(pos1) == 'x') break;
		    	}
	    		// look for second digit
		    	int pos2=pos1+1;
		    	for (;pos2<ot.length() && !Character.isDigit(ot.charAt(pos2)); pos2++) {}
		    	// look for end of second digit
		    	int pos3=pos2+1;
		    	for (;pos3<ot.length() && Character.isDigit(ot.charAt(pos3)); pos3++) {}

		    	// parse the actual numbers
		    	if (pos2 < ot.length()) {
		    		try {
		    			// The first number is the stone count and runs up to the separator, so any
		    			// character between it and the separator makes parsing fail.
		    			r[0] = Integer.parseInt(ot.substring(pos0, pos1));
		    			p[0] = Integer.parseInt(ot.substring(pos2, pos3));
		    		} catch (NumberFormatException e) {
		    			MainActivity.appendResourceMessage(R.string.FailedToParseOT, ": " + e.getMessage() + "\n");
		    			// A failed parse clears the stones, which turns a period-only result into
		    			// STOPWATCH below.
		    			r[0] = 0;
		    		}
		    	}

	    		// figure out if there is a second period
		    	if (pos3 < ot.length()) {
		    		for (;pos3 < ot.length(); pos3++) {
		    			// A ':' after the first overtime spec starts a second player's spec, e.g.
		    			// "25/600:20/300".
		    			if (unequal = ot.charAt(pos3) == ':') break;
		    		}

			    	if (unequal) {
			    		int pos4 = pos3+1;
			    		for (;pos4 < ot.length() && !Character.isDigit(ot.charAt(pos4)); pos4++) {}

			    		// look for second separator: '/' or 'x'
				    	int pos5=pos4+1;
					    for (;pos5<ot.length() && (ot.charAt(pos5) != '/') && (ot.charAt(pos5) != 'x'); pos5++) {}
					    
					    // look for third digit
				    	int pos6=pos5+1;
				    	for (;pos6<ot.length() && !Character.isDigit(ot.charAt(pos6)); pos6++) {}
				    	
				    	// look for end of third digit
				    	int pos7=pos6+1;
				    	for (;pos7<ot.length() && Character.isDigit(ot.charAt(pos7)); pos7++) {}
			    		
				    	try {
				    		r[1] = Integer.parseInt(ot.substring(pos4, pos5));
				    		p[1] = Integer.parseInt(ot.substring(pos6, pos7));
			    		} catch (NumberFormatException e) {
			    			MainActivity.appendResourceMessage(R.string.FailedToParseOT, ": " + e.getMessage() + "\n");
			    			// A failed second spec is dropped, and both players get the first spec
			    			// through the copy below.
			    			p[1] = r[1] = 1;
			    			unequal = false;
			    		}
			    	}
		    	}
		    	// a single overtime spec holds for both players
		    	if (!unequal) { p[1] = p[0]; r[1] = r[0]; }
	    	}
		}
		if (node.hasProperty(PropertyType.TM)) {
    		float t = node.properties.getRealValue(PropertyType.TM, 0);
			if (!Float.isNaN(t) && !Float.isInfinite(t) && t >= 0 )
				s[0] = (int)t;
			String tm = node.properties.getCleanText(PropertyType.TM);
			// A ':' in TM means a second main time; a positive one makes the two sides unequal.
			// A single main time holds for both players.
			if (tm.contains(":")) {
				t = node.properties.getRealValue(PropertyType.TM, 1);
				if (!Float.isNaN(t) && !Float.isInfinite(t) && t >= 0 )
					s[1] = (int)t;
				if (s[1] > 0) unequal = true;
			} else s[1] = s[0];
		}
		
		TimeControl res;
		// Periods with stones are JAPANESE or CANADIAN by separator; periods without stones are
		// STOPWATCH.
		if (p[0] > 0 || p[1] > 0) {
			if ((r[0] > 0) || (r[1] > 0))
				if (jp)
					res = JAPANESE;
				else if (canadian)
					res = CANADIAN;
				else
					res = UNKNOWN;
			else
				res = STOPWATCH;
		} else {
			if (s[0] > 0 || s[1] > 0)
				res = ABSOLUTE;
			else
				res = NONE;
		}
		
		res.dual = unequal;
		if (unequal) {
			res.seconds[0] = s[0]; 		res.seconds[1] = s[1];
			res.periods[0] = p[0]; 		res.periods[1] = p[1];
			res.stones[0] = r[0]; 		res.stones[1] = r[1];
		} else {
			// With equal sides both slots take the larger value, e.g. stones {25, 0} give 25 for
			// both.
			res.seconds[0] = res.seconds[1] = (s[0] > s[1] ? s[0] : s[1]);
			res.periods[0] = res.periods[1] = (p[0] > p[1] ? p[0] : p[1]);
			res.stones[0] = res.stones[1] = (r[0] > r[1] ? r[0] : r[1]);
		}
		
		return res;
	}

	/**
	 * Reads a clock string as seconds from its last three numeric fields (h:m:s). Any non-digit
	 * run separates fields, so "1h 2m 3s" and "1:02:03" both give 3723. Trailing empty fields are
	 * dropped by split, but an empty leading field stops parsing with 0.
	 */
	public final float parseClock(String t) {
		t = t.replaceAll("[^\\d.]", ":").replaceAll(":+", ":");
		String[] parts = t.split("\\s*:\\s*");
		int len = parts.length;
		int offset = (len > 3) ? len-3 : 0;
		float result = 0;
		for (int idx = offset; idx < len; idx++) {
			try {
				result = result*60 + Float.valueOf(parts[idx]);
			} catch (NumberFormatException e) {
				// Stops at the first unreadable field and keeps the value built so far.
				break;
			}
		}
		if (result < 0)
			result = 0;
		return result;
	}
	
	/**
	 * Clamps to [min, max]; unparsable text gives def, e.g. ("500", 1, 99, 5) gives 99 and ("abc",
	 * 1, 99, 5) gives 5.
	 */
	public final int parseBounded(String t, int min, int max, int def) {
		try {
			int result = Integer.valueOf(t);
			if (result < min)
				return min;
			if (result > max)
				return max;
			return result;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * Rounds to whole seconds and drops leading zero units: 3725.4 gives "01:02:05", 65 gives
	 * "01:05", 5 gives "05". Hours are not capped.
	 */
	public final String formatTime(float time) {
    	int seconds = Math.round(time);
		if (seconds < 0 ) seconds = 0;
		int hours = seconds / 3600;
    	int mins = (seconds - (hours*3600)) / 60;
    	seconds = seconds - (hours*3600 + mins*60);
    	if (hours > 0)
        	return String.format(Locale.US,"%02d:%02d:%02d", hours, mins, seconds );
    	if (mins > 0)
        	return String.format(Locale.US,"%02d:%02d", mins, seconds );
        return String.format(Locale.US, "%02d", seconds);
	}

	/**
	 * Returns null when time is 0 or less. Otherwise count 25 and time 600 give "25/600 Canadian"
	 * without bit 4, or "25x600 byo-yomi" with it.
	 */
	public final String describePeriods(float time, int count) {
    	if (time > 0) {
			return ((flags&4) == 0) ?
					String.format(Locale.US, "%d/%d Canadian", count, (int)time) :
						String.format(Locale.US, "%dx%d byo-yomi", count, (int)time);
		}
		return null;
	}


	/**
	 * Only slots where the source has time or periods are copied; other slots keep their values.
	 * dual is taken only from a copied player slot.
	 */
	public void copyFrom(TimeControl source) {
		if (source == null) return;
		for (int c=0; c < seconds.length; c++) {
			if (source.seconds[c] > 0 || source.periods[c] > 0) {
				seconds[c] = source.seconds[c];
				periods[c] = source.periods[c];
				stones[c] = source.stones[c];
				if (c < 2) dual = source.dual;
			}
		}
		changed = false;
	}

	/**
	 * With bits 1 and 2, e.g. seconds 3600, periods 30 and stones 5 give "3600+30x5"; dual appends
	 * the second player's values after '|'.
	 */
	@Override
	public String toString() {
		String result = "";
		if ((flags&0x18) == 0) {
			// neither stopwatch nor without time control
			if ((flags&1) != 0) {
				// absolute time
				result = new StringBuilder(result).append(String.format(Locale.US,"%d", (int)seconds[0])).toString();
				if (dual) result = new StringBuilder(result).append(String.format(Locale.US,"|%d", (int)seconds[1])).toString();
				if ((flags&2) != 0) result = result + "+";	// there are also overtime periods
			}
			if ((flags&2) != 0) {
				// overtime periods: 'x' for byo-yomi, '/' for canadian
				result = new StringBuilder(result).append(String.format(Locale.US, "%d%c%d",
						(int)periods[0], ((flags&4) != 0) ? 'x' : '/', stones[0])).toString();
				if (dual) result = new StringBuilder(result).append(String.format(Locale.US, "|%d%c%d",
						(int)periods[1], ((flags&4) != 0) ? 'x' : '/', stones[1])).toString();
			}
		} else {
			// stopwatch or no time control
			if (seconds[2] > 0) {
				result = new StringBuilder(result).append(String.format(Locale.US,"%d", (int)seconds[2])).toString();
				if (periods[2] > 0) result = result + "+";	// there are also canadian periods
			}
			if (periods[2] > 0) {
				// canadian
				result = new StringBuilder(result).append(String.format(Locale.US, "%d/%d", (int)periods[2], stones[2])).toString();
			}
		}
		return result;
	}
}
