/*
 * Keeps a subscription end date in the Setting object as an encrypted string and checks it against
 * the current time. Each Save method adds a fixed number of days to now, formats the date with
 * ConfigManager.Convert2String, encrypts it with EncryptInput and stores it through
 * setEndSubscriptionDate. CheckPremium reads the value back, reverses it with DecryptInput and
 * parses it with Convert2Date. Both directions key MCrypt with Lib.getUniquePsuedoID at call time,
 * and any failure turns into an empty string, which CheckPremium treats as no subscription.
 */
package ir.solvezo.share4.service;

import android.util.Base64;

import ir.solvezo.share4.Setting;
import ir.solvezo.share4.infrastructure.ConfigManager;
import ir.solvezo.share4.infrastructure.Lib;
import ir.solvezo.share4.infrastructure.MCrypt;

import java.util.Calendar;
import java.util.Date;

public class SubscriptionService {

    /**
     * Reverses EncryptInput: MCrypt decrypts the stored text, that result is Base64-decoded, and
     * the bytes are read as UTF-8. Any exception is swallowed and the empty string returned, so a
     * value that cannot be read looks the same as no value.
     */
    private static String DecryptInput(String EncryptedString){
        String retString = "";
        try{
            MCrypt mcrypt = new MCrypt();
            mcrypt.setSecretKey(Lib.getUniquePsuedoID());

            byte[] base64data = Base64.decode(new String(mcrypt.decrypt(EncryptedString)),Base64.DEFAULT);
            retString = new String(base64data,"UTF-8");
        }catch(Exception ex){

        }
        return retString;
    }

    /**
     * Base64-encodes the UTF-8 bytes of the text, encrypts that with MCrypt and returns the result
     * as hex through bytesToHex. On any exception the empty string is returned, and if stored it
     * reads later as no subscription.
     */
    private static String EncryptInput(String NormalString){
        String retString = "";
        try{
            MCrypt mcrypt = new MCrypt();
            mcrypt.setSecretKey(Lib.getUniquePsuedoID());
            String d_base64 = Base64.encodeToString(NormalString.getBytes("UTF-8"),Base64.DEFAULT);
            retString = MCrypt.bytesToHex(mcrypt.encrypt(d_base64));
        }catch(Exception ex){

        }
        return retString;
    }

    /**
     * Sets the end date to now plus 35 days, for example 1 January at noon gives 5 February at
     * noon.
     */
    public static void SaveForNextMonth(Setting currentsetting){
        // Save Subscription date for next month
        ConfigManager config = new ConfigManager(currentsetting.FolderName);
        Date nowDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        // Calendar.add carries over month and year ends, so the offset lands on the right day of a
        // later month.
        cal.add(Calendar.DATE,35);

        String EncDate = config.Convert2String(cal.getTime());
        EncDate = EncryptInput(EncDate);

        currentsetting.setEndSubscriptionDate(EncDate);
    }

    /**
     * Same steps as SaveForNextMonth with a two-day offset.
     */
    public static void SaveFor2NextDay(Setting currentsetting){
        ConfigManager config = new ConfigManager(currentsetting.FolderName);
        Date nowDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        cal.add(Calendar.DATE, 2);

        String EncDate = config.Convert2String(cal.getTime());
        EncDate = EncryptInput(EncDate);

        currentsetting.setEndSubscriptionDate(EncDate);
    }

    /**
     * Same steps with a one-day offset.
     */
    public static void SaveFor1NextDay(Setting currentsetting){
        ConfigManager config = new ConfigManager(currentsetting.FolderName);
        Date nowDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        cal.add(Calendar.DATE, 1);

        String EncDate = config.Convert2String(cal.getTime());
        EncDate = EncryptInput(EncDate);

        currentsetting.setEndSubscriptionDate(EncDate);
    }

    /**
     * Stores yesterday's date, so a later CheckPremium returns false because now is already after
     * it.
     */
    public static void SaveForTheDayBefore(Setting currentsetting){
        ConfigManager config = new ConfigManager(currentsetting.FolderName);
        Date nowDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(nowDate);
        cal.add(Calendar.DATE, -1);

        String EncDate = config.Convert2String(cal.getTime());
        EncDate = EncryptInput(EncDate);

        currentsetting.setEndSubscriptionDate(EncDate);
    }

    /**
     * Returns true only when a stored end date decrypts to non-empty text and that date is not
     * before now.
     */
    public static boolean CheckPremium(Setting currentsetting){
        boolean retValue = false;
        ConfigManager config = new ConfigManager(currentsetting.FolderName);

        String StrD = currentsetting.getEndSubscriptionDate();
        // A null stored value would throw here. An empty value, or one that does not decrypt,
        // counts as "no subscription".
        if(!StrD.equals("") && !(StrD = DecryptInput(StrD)).equals("")){

            Date nowDate = new Date();
            // The text is whatever Convert2String wrote when the date was saved.
            Date EndSubDate = config.Convert2Date(StrD);

            // if Date is eq today return true
            if(EndSubDate.equals(nowDate)){
                retValue = true;
            }

            // if enddate subscription > now date return true
            if(nowDate.before(EndSubDate)){
                retValue = true;
            }
        }

        return retValue;
    }
}
