/*
 * Parses a key=value text file into a map of strings and offers typed lookups that fall back to a
 * caller's default. Text after '#' is dropped first. Lines without '=' or with an empty key are
 * skipped, and a repeated key keeps its last value.
 */
package org.torsaza.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public class InputIniFile 
{
    private HashMap hashObj;
    private static HashMap trueValues;
    private static HashMap falseValues;

    /**
     * Values are lower-cased before being matched against these sets, so "ON" or "True" also
     * count.
     */
    static
    {
        trueValues = new HashMap();
        trueValues.put("on", "");
        trueValues.put("true", "");
        trueValues.put("1", "");

        falseValues = new HashMap();
        falseValues.put("off", "");
        falseValues.put("false", "");
        falseValues.put("0", "");
    }

    public InputIniFile(String fileName) throws IOException
    {
        hashObj  = new HashMap();

        String line;

        BufferedReader input = new BufferedReader(new FileReader(fileName));

        try
        {
            // read a line
            while ( (line = input.readLine()) != null )
            {
                // we do not need any comment
                int nPos = line.indexOf('#');
                // Cutting the comment before searching for '=' means "a=b#c=d" gives key "a" and
                // value "b".
                if ( nPos != -1 ) line = line.substring(0, nPos);
    
                // analyse string's format
                nPos = line.indexOf('=');
                if ( nPos != -1 )
                {
                    String key = line.substring(0, nPos).trim();
                    if ( !key.equals("") )
                    {
                        // Only the first '=' splits the line, so "x = y=z" gives value "y=z".
                        String value = line.substring(nPos + 1).trim();
                        hashObj.put(key, value);
                    }
                }
            }
        }
        finally
        {
            input.close();
        }
    }
    
    public boolean getBoolean(String key, boolean defaultVal)
    {
        Object obj = hashObj.get(key);

        // An empty value, as from "flag =", gives the default rather than false.
        if ( obj == null || ((String) obj).length() == 0 ) return defaultVal;

        String bVal = ((String) obj).toLowerCase();

        if ( trueValues.get(bVal) != null ) return true;
        if ( falseValues.get(bVal) != null ) return false;
        // Unrecognised words such as "yes" also give the default.
        return defaultVal;
    }
    
    public int getInt(String key, int defaultVal)
    {
        Object obj = hashObj.get(key);
        if ( obj == null ) return defaultVal;
        try
        {
            // Values were trimmed when parsed; one like "12abc" still throws and yields the
            // default.
            return Integer.parseInt((String) obj);
        }
        catch (Throwable e)
        {
            return defaultVal;
        }
    }
    
    public String getString(String key, String defaultVal)
    {
        Object obj = hashObj.get(key);
        if ( obj == null ) obj = defaultVal;
        return (String) obj;
    }
    
    /**
     * Returns the live map, so changes made through it affect later lookups.
     */
    public HashMap getTable()
    {
        return hashObj;
    }

}
