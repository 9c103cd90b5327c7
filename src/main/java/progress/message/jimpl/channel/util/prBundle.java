/*
 * Provides the channel layer's user-facing message texts as a ProgressResources bundle, reached
 * through getContents(). One static table pairs each lookup key with a TranslatableString whose
 * first argument is the English text. Three texts (CHANNEL_ID_ALREADY_EXISTS,
 * RECOVERY_FILE_UNREADABLE and FATAL_DUP_DETECT_EXCEPTION) contain a {0} slot for a single
 * argument, such as a channel ID, a file name or an exception message. prAccessor loads this
 * bundle by the string "progress.message.jimpl.channel.util.prBundle", so that string must stay in
 * step with this class's package and name.
 */
package progress.message.jimpl.channel.util;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * ResourceBundle for progress.message.jimpl.channel.util
 *
 */
public class prBundle extends ProgressResources {

   /**
    * Held as a double on each instance, so every bundle object starts with its own value of 1.0;
    * nothing in this class changes it.
    */
   double versionNumber = 1.0;  // version of this ResourceBundle
   Locale theLocale;

   /**
    * Return the contents in the form of Object[][] elements, where
    * each array element contains a 2 element Object[] that has the
    * "key"/value for the contents of the Resource Bundle.
    * <P>
    * @return Object[][]
    */
   public Object [][] getContents(){
      // Hands back the static array itself, not a copy, so all bundle instances and callers share
      // the same rows, and any write into the returned array or its rows would be seen everywhere.
      return contents;
   }

   /**
    * Each row is a two-element array of key, then TranslatableString. Apart from the text, every
    * row passes the same four arguments: an empty string, 95, an empty string and true, so new
    * rows should match them. Keys are looked up exactly as spelled here, so a caller must use the
    * key text verbatim, and each key should appear only once so that a lookup finds one row. Some
    * texts state limits, such as a window size above 3 or a fragment size of at least 1, but this
    * table only stores the wording and nothing here enforces those limits.
    */
   private static final Object[][] contents = {

      { "CHANNEL_ID_ALREADY_EXISTS",
         new TranslatableString("A Channel with ID: {0} is already in use", "", 95,"",true)},
      { "RETRY_TIMEOUT", 
         new TranslatableString("Retry Timeout", "", 95,"",true)},
      { "TRANSFER_CLOSED", 
         new TranslatableString("The transfer was closed", "", 95,"",true)},
      { "INVALID_RECOVERY_FILE", 
         new TranslatableString("The recovery file was invalid", "", 95,"",true)},
      { "CHANNEL_TIMEOUT",
        new TranslatableString("The attempt to establish a channel timed out", "", 95,"",true)},
      { "RECOVERY_FILE_UNREADABLE",
         new TranslatableString("Unable to read file: {0}. Does it exist? Is it in use?", "", 95,"",true)},
      { "SAVE_ONLY_PERMITTED_ON_RECEIVE", 
         new TranslatableString("An attempt was made to call save( File ) on the send side of the file transfer.", "", 95,"",true)},
      { "FRAGMENT_SIZE_CHANGED_AFTER_CONNECT", 
         new TranslatableString("You can not change the fragment size after that channel has been established", "", 95,"",true)},
      { "WINDOW_SIZE_CHANGED_AFTER_CONNECT", 
         new TranslatableString("You can not change the window size after that channel has been established", "", 95,"",true)},
      { "IMPLICIT_CANCEL", 
         new TranslatableString("The channel was implicitly cancelled", "", 95,"",true)},
      { "WINDOW_SIZE_TOO_SMALL", 
         new TranslatableString("The window size must be greater than 3", "", 95,"",true)},
      { "COMPLETE_CONNECT_ON_SENDER", 
         new TranslatableString("It is invalid to call completeConnect() on the sender", "", 95,"",true)},
      { "COMPLETE_CONNECT_ON_ACTIVE_CHANNEL", 
         new TranslatableString("It is invalid to call completeConnect() after the channel has been established", "", 95,"",true)},
      { "SET_UUID_ON_ACTIVE_CHANNEL",
         new TranslatableString("It is invalid to call setUUID() after the channel has been established", "", 95,"",true)},
      { "UUID_ALREADY_SET",
         new TranslatableString("The UUID has already been set on this channel", "", 95,"",true)},
      { "SAVE_IN_RETRY_TIMEOUT",
         new TranslatableString("It is invalid to call save() while in retry timeout.", "", 95,"",true)},
      { "ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL",
         new TranslatableString("Illegal channel call on disconnected channel", "", 95,"",true)},
      { "ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL",
         new TranslatableString("Illegal channel call on a previously established channel", "", 95,"",true)},
      { "ILLEGAL_COMMAND_ON_RETRY_TIMEOUT",
         new TranslatableString("Illegal channel call on a channel in Retry Timeout state", "", 95,"",true)},
      { "CLIENT_SIDE_PERSISTENCE_UNSUPPORTED",
         new TranslatableString("Channels do not support connections with client side persistence enabled", "", 95,"",true)},
      { "UUID_HIJACKED",
         new TranslatableString("The uuid is in use by another channel", "", 95,"",true)},
      { "UUID_DATABASE_EXCEPTION",
         new TranslatableString("There was an exception updating UUIDs in the database", "", 95,"",true)},
      { "FATAL_DUP_DETECT_EXCEPTION",
         new TranslatableString("There has been a fatal duplicate detection exception: {0}", "", 95,"",true)},
      { "TRANSFER_NOT_COMPLETE", 
         new TranslatableString("The transfer must be complete before completeTransfer() can be called", "", 95,"",true)},
      { "METHOD_CALLED_OUTSIDE_CHANNEL_LISTENER", 
         new TranslatableString("The completeTransfer() method must be called within a ChannelListener", "", 95,"",true)},
      { "CHANNEL_ALEADY_ESTABLISHED", 
         new TranslatableString("A channel has already been established with the sender", "", 95,"",true)},
      { "INVALID_FRAGMENT_SIZE", 
         new TranslatableString("The fragment size must be greater than or equal to 1", "", 95,"",true)},
      { "INVALID_RETRY_INTERVAL", 
         new TranslatableString("The retry interval must be greater than or equal to 1", "", 95,"",true)},
      { "INVALID_RETRY_COUNT", 
         new TranslatableString("The retry count must be greater than or equal to 0", "", 95,"",true)},
      { "BLOCK_SIZE_INVALID",
         new TranslatableString("The block size must be greater than or equal to 1", "", 95,"",true)},
      { "KEY_VALUE_NULL", 
         new TranslatableString("The key value can not be null", "", 95,"",true)},
      { "FILE_VALUE_NULL", 
         new TranslatableString("The file value can not be null", "", 95,"",true)},
      { "INVALID_OPERATION_ON_RECEIVER", 
         new TranslatableString("Method call invalid on channel receiver", "", 95,"",true)},
      { "FILE_IS_SAVING", 
         new TranslatableString("File is already being saved", "", 95,"",true)},
      { "SECURITY_KEY_MISMATCH", 
         new TranslatableString("An invalid DES or DESede key was used", "", 95,"",true)},
      { "INVALID_DECRYPTION_KEY", 
         new TranslatableString("The file can not be decrypted with the given key.", "", 95,"",true)},
      { "CHANNEL_CANCELLED", 
         new TranslatableString("The channel was cancelled." , "", 95,"",true)},
      { "CHANNEL_CLOSED", 
         new TranslatableString("The channel was closed." , "", 95,"",true)},
      { "CHANNEL_IS_ACTIVE", 
         new TranslatableString("A channel can not be reused after it has been successfully established." , "", 95,"",true)},
      { "INTERNAL_ERROR", 
         new TranslatableString("An internal error occurred while sending on the channel", "", 95,"",true)},
      { "SET_AS_RECEIVE_AFTER_SEND", 
         new TranslatableString("A channel set up to send can not be set up to receive", "", 95,"",true)},
      { "STOP_ON_RECEIVER", 
         new TranslatableString("stop() can not be called on the receive side of a channel", "", 95,"",true)},
      { "START_ON_RECEIVER", 
         new TranslatableString("start() can not be called on the receive side of a channel", "", 95,"",true)},
      { "JCE_UNAVAILBLE", 
         new TranslatableString("An attempt to use encryption/decryption has been made without JCE (javax.crypto.*) in the classpath", "", 95,"",true)},
   };

}
