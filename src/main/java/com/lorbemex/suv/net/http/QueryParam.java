/*
 * Holds one name/value query pair and joins a list of pairs into a URL query string, URL-encoding
 * the values as UTF-8.
 */
package com.lorbemex.suv.net.http;

import com.lorbemex.suv.util.FileLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class QueryParam {
        public String name;
        public String value;

        public QueryParam(String name, long value) {
            this.name = name;
            this.value = Long.toString(value);
        }

        public QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
        
        /**
         * Returns null on any exception, including an empty list, where get(-1) throws. Example:
         * [uid=7, q="a b"] gives "uid=7&q=a+b". Names are not encoded.
         */
        public static String encodeParams(List<QueryParam> params)
        {
        	String quary = "";
            try {
                // Loops over every entry but the last, so only those get a trailing '&'. Null
                // values here are logged and skipped.
                for (int i = 0; i < params.size() - 1; i++) {
                	if(null == params.get(i).value)
                	{
                		FileLogger.logError("UTFEncode", params.get(i).name + "is empty");
                		continue;
                	}                	
                	quary += params.get(i).name + "="
                			+ URLEncoder.encode(params.get(i).value, "UTF-8")
                                    + "&";
                }
                // The last entry has no null check, so a null value there throws and the method
                // returns null.
                quary += params.get(params.size() - 1).name + "="
                				+ URLEncoder.encode(params.get(params.size() - 1).value, "UTF-8");

            	return quary;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
