/*
 * Gives typed access to ConfigManager's string store: two dates are converted to and from text
 * under the "NextCheckUpdate" and "NextCheckVoting" keys.
 */
package ir.solvezo.share4;

import ir.solvezo.share4.infrastructure.ConfigManager;

import java.util.Date;

public class Setting extends ConfigManager {

	public Setting(String ApplicationFolderName) {
		super(ApplicationFolderName);
	}



	public Date getNextCheckUpdate() {
		return Convert2Date(GetObject("NextCheckUpdate"));
	}

	public void setNextCheckUpdate(Date nextCheckUpdate) {
		SetObject("NextCheckUpdate", Convert2String(nextCheckUpdate));
	}

	public Date getNextCheckVoting() {
		return Convert2Date(GetObject("NextCheckVoting"));
	}

	public void setNextCheckVoting(Date nextCheckVoting) {
		SetObject("NextCheckVoting", Convert2String(nextCheckVoting));
	}

	
	/**
	 * Unlike the date settings, this value is stored and returned as a raw string with no
	 * conversion.
	 */
	public String getEndSubscriptionDate() {
		return GetObject("EndSubscriptionDate");
	}

	public void setEndSubscriptionDate(String endSubscription) {
		SetObject("EndSubscriptionDate", endSubscription);
	}

}
