/*
 * Holds the app's purchase state in one process-wide instance: three in-memory flags keyed by
 * product id strings, plus a flag recording whether a check for earlier purchases has run.
 * setIsPremiumUser writes the flag for a known id and isPremiumUser reads it back.
 * getCloudVisibility combines these flags with the third cloud saved in "secretbeam-prefs" to
 * decide whether an extra cloud may be shown. The flags start false and nothing here saves them.
 */
package com.alrolia.premium;

import android.content.Context;
import android.content.SharedPreferences;

public class PremiumData {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static PremiumData ourInstance = new PremiumData();
    private boolean premiumUser = false;
    private boolean premiumFourthCloud = false;
    private boolean premiumSuper = false;
    boolean checkedPreviousPurchase = false;

    public static PremiumData getInstance() {
        return ourInstance;
    }

    private PremiumData() {

    }

    public boolean isPremiumUser(String typePremium) {
        boolean result = false;

        // A null id is mapped to "" so the switch does not throw and falls into the default
        // branch.
        if(typePremium == null)
            typePremium = "";

        switch (typePremium) {

            case "alrolia_premium_893":
                result = premiumUser;
                break;

            case "alrolia_fourth_cloud_345":
                result = premiumFourthCloud;
                break;

            case "alrolia_super_premium_936":
                result = premiumSuper;
                break;

            // Any other id, "" included, gives true if any of the three flags is set; e.g. with
            // only premiumFourthCloud true the result is true.
            default:
                //Test if a premium user has bought an upgrade
                if(premiumSuper || premiumFourthCloud || premiumUser) {
                    result = true;
                }

                break;
        }

        return result;
    }

    /**
     * Unrecognized ids are ignored; unlike isPremiumUser, a null id throws NullPointerException
     * from the String switch.
     */
    public void setIsPremiumUser(String typePremium, boolean isPremiumUser) {

        switch (typePremium) {

            case "alrolia_premium_893":
                this.premiumUser = isPremiumUser;
                break;

            case "alrolia_fourth_cloud_345":
                this.premiumFourthCloud = isPremiumUser;
                break;

            case "alrolia_super_premium_936":
                this.premiumSuper = isPremiumUser;
                break;
        }
    }




    /**
     * A super premium or fourth-cloud purchase shows every cloud, while base premium shows only
     * the cloud saved as third. E.g. with only the base flag set and "cloud-3" holding "skydrive",
     * "skydrive" gives true and "boxCloud" gives false.
     */
    public boolean getCloudVisibility(String cloudType, Context ctx) {

        boolean visibility = false;

        //Check if the user has bought the superpremium edition
        if(isPremiumUser("alrolia_super_premium_936"))
            visibility = true;
        else
        //Check if the user has bought the extra cloud edition
        if(isPremiumUser("alrolia_fourth_cloud_345"))
            visibility = true;
        else
        //Check if the user has set it as third cloud
        if(isPremiumUser("alrolia_premium_893")) {


            String thirdCloud = getThirdBox(ctx);
            // getThirdBox defaults to "" when nothing is saved, so the comparison fails rather
            // than throwing.
            if(thirdCloud.equals(cloudType)) {
                visibility = true;
            }
        }

        return visibility;
    }

    public boolean hasCheckedPreviousPurchase() {
        return checkedPreviousPurchase;
    }

    public void setCheckedPreviousPurchase(boolean checkedPreviousPurchase) {
        this.checkedPreviousPurchase = checkedPreviousPurchase;
    }

    public String getThirdBox(Context ctx) {
        SharedPreferences sharedPrefs = ctx.getSharedPreferences("secretbeam-prefs", Context.MODE_PRIVATE);
        String thirdCloud = sharedPrefs.getString("cloud-3", "");
        return thirdCloud;
    }
}
