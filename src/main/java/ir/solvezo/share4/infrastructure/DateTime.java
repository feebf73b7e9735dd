/*
 * Wraps a Date together with its text in the pattern dd-MM-yyyy:HH-mm-ss. It renders the date as a
 * Persian calendar date, or as a clock time when the date falls on today. Both constructors
 * reformat DateOf so that EnglishDate holds the normalized text. Empty or unparsable input leaves
 * EnglishDate as "", which both Persian renderers return as "".
 */
package ir.solvezo.share4.infrastructure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime {

	//member vars
	private Date DateOf;
	private String DateFormat ="dd-MM-yyyy:HH-mm-ss";
	private String EnglishDate="";
	
	//constructors
	public DateTime(String DateStr)
	{
		this.EnglishDate=DateStr;
		// For empty input, or when parsing fails, DateOf is never set, so ToDate returns null.
		if(DateStr!=""){
		SimpleDateFormat s = new SimpleDateFormat(DateFormat);
		try {
			this.DateOf = s.parse(this.EnglishDate);
			
			//if normalize nessecary
			ConvertToString();
		} catch (ParseException e) {
			e.printStackTrace();
			this.EnglishDate = "";
		}
		}
	}
	public DateTime()
	{
		this.DateOf = Calendar.getInstance().getTime();
		// At this point ToString returns the initial ""; the ConvertToString call that follows
		// supplies the real text.
		this.EnglishDate = this.ToString();

		//if normalize nessecary
		ConvertToString();
	}
	
	//funcs	
	/**
	 * (re)Convert this.DateOf to EnglishDate
	 */
	private void ConvertToString()
	{
		SimpleDateFormat s = new SimpleDateFormat(DateFormat);
		String timestamp = s.format(this.DateOf);
		this.EnglishDate= timestamp;
	}
	public String ToString()
	{
		return this.EnglishDate;
	}
	public Date ToDate()
	{
		return this.DateOf;
	}
	public String ToPersianDate()
	{
		String Result ="";
		if(this.EnglishDate=="")
		{
			Result ="";
		}
		else
		{
			Calendar c = Calendar.getInstance();
			c.setTime(this.DateOf);
			Roozh jCal = new Roozh();
			// Calendar months are 0-based, so 1 is added before passing year, month and day to
			// Roozh.
			jCal.GregorianToPersian(c.get(Calendar.YEAR),c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
			Result = jCal.toString();
		}
		return Result;
	}
	public String ToPersianCuteDate()
	{
		String Result="";
		if(this.EnglishDate=="")
		{
			Result ="";
		}
		else
		{
			//current date
			Calendar today = Calendar.getInstance();
			today.setTime(Calendar.getInstance().getTime());
			int TodayDay = today.get(Calendar.DATE);
			int TodayMONTH = today.get(Calendar.MONTH);
			int TodayYEAR = today.get(Calendar.YEAR);

			//this date
			Calendar c = Calendar.getInstance();
			c.setTime(this.DateOf);
			int cDay = c.get(Calendar.DATE);
			int cMONTH = c.get(Calendar.MONTH);
			int cYEAR = c.get(Calendar.YEAR);
			
			// A date on the same calendar day as now shows as HH:mm. Any other day, past or
			// future, shows as a Persian date.
			if(
					TodayDay== cDay &&
					TodayMONTH== cMONTH &&
					TodayYEAR== cYEAR
					)
			{
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				Result = timeFormat.format(c.getTime());
			}
			else
			{
				Roozh jCal = new Roozh();
				jCal.GregorianToPersian(cYEAR,cMONTH+1, cDay);
				Result = jCal.toString();
			}
		}
		return Result;
	}
}
