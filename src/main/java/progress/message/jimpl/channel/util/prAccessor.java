package progress.message.jimpl.channel.util;

import progress.message.resources.PRAccessorUtil;
import progress.message.resources.ProgressResources;

/**
 * Accessor for the localized strings defined in the prBundle resource bundle.
 */


public class prAccessor {


   /**
    * The nested holder delays loading the bundle until the first getString call. Class
    * initialisation makes that load happen only once.
    */
   private static class ProgressResourcesHolder {
      private static final ProgressResources PRO_RES_BUNDLE =
         PRAccessorUtil.getResource("progress.message.jimpl.channel.util.prBundle");
   }

   /**
    * @param key Retrieving key used to search the Resource Bundle
    * @return The string found in the Resource Bundle for the key
    */
   public static final String getString(String key)
   {
      return PRAccessorUtil.getString( key, ProgressResourcesHolder.PRO_RES_BUNDLE );
   }
}
