package com.google.userfeedback.android.helplib;

import java.util.List;

/**
* Classes to hold the required input args for various asynctasks
*
*/

public final class TaskArgs {
  /**
    * Class to hold the various arguments to a metric reporter request
    * (helpSessionData, userAction and url; clickRank may be null).
    */
   public static final class MetricReporterInput {
     /**
      * Every field is final, but the held session data is shared, not copied.
      */
     private final HelpSessionData helpSessionData;
     private final String userAction;
     private final Integer clickRank; 
     private final String url;

     /**
      * clickRank is boxed so that null can mean "no rank". createGetUrl then omits the clickRank
      * parameter.
      */
     public MetricReporterInput(HelpSessionData helpSessionData, String userAction, Integer clickRank, String url) {
         this.helpSessionData = helpSessionData;
         this.userAction = userAction;
         this.clickRank = clickRank;
         this.url = url;
     }

     public HelpSessionData getHelpSessionData() {
       return helpSessionData;
     }

     public String getUserAction() {
       return userAction;
     }
     
     public Integer getClickRank() {
       return clickRank;
     }
     
     public String getUrl() {
       return url;
     }
   }

   /**
    * Class to hold the various parameters to a help content
    * request.
    */
   public static final class GetHelpContentInput {
     private final String packageName;
     private final String productSpecificContext;
     private final String query;
     private final List<String> installedPackages;

     /**
      * The productContext argument is stored as productSpecificContext. installedPackages is kept
      * by reference, not copied.
      */
     public GetHelpContentInput(String packageName, String productContext, String query, List<String> installedPackages) {
         this.packageName = packageName;
         this.productSpecificContext =  productContext;
         this.query = query;
         this.installedPackages = installedPackages;
     }

     public String getPackageName() {
        return packageName;
     }

     public String getProductSpecificContext() {
        return productSpecificContext;
     }

     public String getQuery() {
        return query;
     }

     public List<String> getInstalledPackages() {
        return installedPackages;
     }

   }

}
