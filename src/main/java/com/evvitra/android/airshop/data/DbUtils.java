/*
 * Converts string lists to and from one slash-delimited text value for the adapters' text columns.
 */
package com.evvitra.android.airshop.data;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class DbUtils {
  private static final String delimiter = "/";
  
  public static String listToString(List<String> list) {
    if (list == null) {
      return null;
    }
    StringBuilder listBuilder = new StringBuilder();
    for (String item : list) {
      listBuilder.append(item).append(delimiter);
    }
    return listBuilder.toString();
  }
  
  /**
   * Empty tokens are skipped, so "A/B/" gives [A, B]. Items that contain '/' and empty items do
   * not survive the round trip, and a null string throws NullPointerException.
   */
  public static List<String> stringToList(String str) {
    StringTokenizer tokenizer = new StringTokenizer(str, delimiter);
    List<String> list = new LinkedList<String>();
    while (tokenizer.hasMoreTokens()) {
      list.add(tokenizer.nextToken());
    }
    return list;
  }
}
