/*
 * Pairs a Drive account name with its OAuth token and converts the pair to and from a two-key JSON
 * string, the form that GDUtil encrypts and stores.
 */
package com.alrolia.googledrive;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class GDAuthVO
{
    private static String TOKEN = "token";
    private static String ACCOUNTNAME = "accountName";

    private String token;
    private String accountName;

    public GDAuthVO(String accountName, String token)
    {
        this.token = token;
        this.accountName = accountName;
    }

    @Override
    public String toString()
    {
        JsonObject json = new JsonObject();
        json.addProperty(TOKEN, token);
        json.addProperty(ACCOUNTNAME, accountName);
        return json.toString();
    }

    /**
     * Reads the JSON written by toString; both keys must be present and hold strings, or parsing
     * throws, and GDUtil.getToken catches that.
     */
    static GDAuthVO parseString(String gdAuthString)
    {
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(gdAuthString).getAsJsonObject();

        String token = json.get(TOKEN).getAsString();
        String accountName = json.get(ACCOUNTNAME).getAsString();
        return new GDAuthVO(accountName, token);
    }

    public String getToken()
    {
        return token;
    }

    public String getAccountName()
    {
        return accountName;
    }
}
