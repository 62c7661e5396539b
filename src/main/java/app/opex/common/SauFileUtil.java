/*
 * Provides file helpers for update resources. md5Of and sha256Of stream a file through a digest
 * and turn the result into lowercase hex with toHex. initResourceDirs creates the sau_res
 * directory tree and sets its owners and permissions through CommonUtil. readXmlList and saveList
 * resolve a file name under dirPath and read or write a string list as XML with readStringList and
 * writeStringList. Both lock on the shared singleton, so getInstance must have run first.
 */
package app.opex.common;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;



public final class SauFileUtil {
   public static SauFileUtil instance;
   public String dirPath;

   /**
    * Returns null when the file is missing, MD5 is unavailable, or reading fails. Otherwise it
    * reads 1024-byte chunks and copies each into an exact-length array before updating, so only
    * bytes actually read are hashed. An empty file yields the digest of zero bytes, as 32 hex
    * characters.
    */
   public static String md5Of(File file) {
      if (!file.exists()) {
         Logger.logErrorC("FileUtil", "getFileMd5 can't find file");
         return null;
      } else {
         byte[] buffer = new byte[1024];

         MessageDigest digest;
         try {
            digest = MessageDigest.getInstance("md5");
         } catch (NoSuchAlgorithmException e) {
            return null;
         }

         FileInputStream stream = null;
         try {
            stream = new FileInputStream(file);

            while(true) {
               int read = stream.read(buffer);
               // read returns -1 at end of file; stopping on 0 as well ends the loop on any
               // non-positive count.
               if (read <= 0) {
                  return toHex(digest.digest());
               }

               byte[] chunk = new byte[read];
               System.arraycopy(buffer, 0, chunk, 0, read);
               digest.update(chunk);
            }
         } catch (FileNotFoundException e) {
            Logger.logInfoC("FileUtil", "" + e);
            return null;
         } catch (IOException e) {
            Logger.logInfoC("FileUtil", "" + e);
            return null;
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
               }
            }
         }
      }
   }

   /**
    * Lazily creates one shared instance; the static synchronized method locks on the class, so
    * concurrent first calls still produce a single instance.
    */
   public static synchronized SauFileUtil getInstance() {
      if (instance == null) {
         instance = new SauFileUtil();
      }

      return instance;
   }

   /**
    * The root sau_res is created before its config, res and res_tmp children. The root gets owner
    * system and group vendor_saures, with owner read/write/execute plus group execute only, so the
    * group can pass through but not list it. The config and res_tmp directories get owner-only
    * read/write/execute. The res directory is also given to system/vendor_saures and adds group
    * read and execute, so that group can list and enter it.
    */
   public static void initResourceDirs() {
      ensureDir(new File("/data/oplus/common/sau_res"));
      PosixFilePermission[] resPerms = new PosixFilePermission[5];
      PosixFilePermission[] execPerms = new PosixFilePermission[3];
      PosixFilePermission[] dirPerms = new PosixFilePermission[]{PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.GROUP_EXECUTE};

      execPerms[0] = PosixFilePermission.OWNER_READ;
      execPerms[1] = PosixFilePermission.OWNER_WRITE;
      execPerms[2] = PosixFilePermission.OWNER_EXECUTE;

      CommonUtil.changeOwnerAndGroup("/data/oplus/common/sau_res", "system", "vendor_saures");
      CommonUtil.setPermissions("/data/oplus/common/sau_res", dirPerms);

      ensureDir(new File("/data/oplus/common/sau_res/config"));
      resPerms[0] = PosixFilePermission.OWNER_READ;
      resPerms[1] = PosixFilePermission.OWNER_WRITE;
      resPerms[2] = PosixFilePermission.OWNER_EXECUTE;

      CommonUtil.setPermissions("/data/oplus/common/sau_res/config", execPerms);

      ensureDir(new File("/data/oplus/common/sau_res/res"));
      // The last two slots are filled only here, so resPerms holds all five entries before it is
      // applied to res.
      resPerms[3] = PosixFilePermission.GROUP_READ;
      resPerms[4] = PosixFilePermission.GROUP_EXECUTE;

      CommonUtil.changeOwnerAndGroup("/data/oplus/common/sau_res/res", "system", "vendor_saures");
      CommonUtil.setPermissions("/data/oplus/common/sau_res/res", resPerms);
      ensureDir(new File("/data/oplus/common/sau_res/res_tmp"));
      CommonUtil.setPermissions("/data/oplus/common/sau_res/res_tmp", execPerms);
   }

   /**
    * Creates missing parent directories too. A failed mkdirs is only logged, so callers carry on
    * even when the directory is absent. An existing path is left untouched, even if it is a plain
    * file.
    */
   public static void ensureDir(File dir) {
      if (!dir.exists()) {
         try {
            if (!dir.mkdirs()) {
               Logger.logWarnC("FileUtil", dir.getName() + " mkdirs failed!");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Returns null only when the file does not exist. Each line is trimmed and lines are joined
    * with no separator, so " a \n b " becomes "ab". On a read error, whatever was read so far is
    * returned, possibly an empty string. Decoding uses the platform default charset.
    */
   public static String readFileText(String path) {
      StringBuffer buffer = new StringBuffer();
      InputStream stream = null;
      InputStreamReader reader = null;
      BufferedReader bufferedReader = null;

      try {
         File file = new File(path);
         if (!file.exists()) {
            return null;
         }

         stream = new FileInputStream(file);
         reader = new InputStreamReader(stream);
         bufferedReader = new BufferedReader(reader);

         while(true) {
            String line = bufferedReader.readLine();
            if (line == null) {
               break;
            }

            buffer.append(line.trim());
         }
      } catch (Exception e) {
         Logger.logWarnC("FileUtil", "readStrFromFile exception=" + e);
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

         if (bufferedReader != null) {
            try {
               bufferedReader.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (reader != null) {
            try {
               reader.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }

      return buffer.toString();
   }

   /**
    * The target is created or truncated, and bytes are copied in 1024-byte chunks until read
    * returns -1. IOExceptions propagate to the caller. Only the output stream is closed here; the
    * input stream stays open and remains the caller's to close.
    */
   public static void copyStream(InputStream inputStream, File fileToInstall) throws IOException {
      if (inputStream == null) {
         throw new IllegalArgumentException("inputStream is null");
      } else {
         byte[] buffer = new byte[1024];

         try (FileOutputStream outputStream = new FileOutputStream(fileToInstall)) {
            while(true) {
               int read = inputStream.read(buffer);
               if (read == -1) {
                  return;
               }

               outputStream.write(buffer, 0, read);
            }
         }
      }
   }

   /**
    * Logs and returns null when the file is absent; a present but unparsable file gives a possibly
    * partial list instead. Parsing runs under the same lock that saveList uses, so reads and
    * writes made through these two methods never overlap.
    */
   public ArrayList readXmlList(String fileName) {
      String path = this.dirPath;
      StringBuilder msg = new StringBuilder();
      msg.append("readXMLFile:");
      msg.append(path);
      msg.append("/");
      msg.append(fileName);
      Logger.logInfoA("FileUtil", msg.toString());
      File file = new File(path, fileName);
      if (!file.exists()) {
         StringBuilder msg2 = new StringBuilder();
         msg2.append("file not exist! ");
         msg2.append(file.getAbsolutePath());
         Logger.logInfoA("FileUtil", msg2.toString());
         return null;
      } else {
         synchronized(instance) {
            return readStringList(file);
         }
      }
   }

   /**
    * list.toString() runs first, so a null list throws before anything else happens. The method
    * does nothing when dirPath is null. If creating the file fails, that is only logged, and the
    * write is still attempted.
    */
   public void saveList(String fileName, ArrayList list) {
      StringBuilder msg = new StringBuilder();
      msg.append("saveListToLocalFile  path=");
      msg.append(this.dirPath);
      msg.append(", fileName=");
      msg.append(fileName);
      msg.append(", list=");
      msg.append(list.toString());
      Logger.logA("FileUtil", msg.toString());
      String path = this.dirPath;
      if (path != null) {
         File file = new File(path, fileName);
         if (!file.exists()) {
            try {
               file.createNewFile();
            } catch (IOException e) {
               StringBuilder error = new StringBuilder();
               error.append("failed create file ");
               error.append(e);
               Logger.logA("FileUtil", error.toString());
            }
         }

         synchronized(instance) {
            writeStringList(file, list);
         }
      }

   }

   /**
    * Collects the att attribute of every p start tag, at any depth and in document order, skipping
    * p tags without it. For example, a gs root holding p att="a", a bare p, and p att="b" gives
    * [a, b]. Any parse or IO error returns the entries gathered before the failure.
    */
   public static ArrayList readStringList(File src) {
      ArrayList list = new ArrayList();
      FileInputStream fin = null;

      try {
         fin = new FileInputStream(src);
         XmlPullParser parser = Xml.newPullParser();
         parser.setInput(fin, null);

         while(true) {
            int type = parser.next();
            // 2 is XmlPullParser.START_TAG.
            if (type == 2) {
               if ("p".equals(parser.getName())) {
                  String att = parser.getAttributeValue(null, "att");
                  if (att != null) {
                     list.add(att);
                  }
               }
            }

            // 1 is XmlPullParser.END_DOCUMENT, which is the normal exit from the loop.
            if (type == 1) {
               return list;
            }
         }
      } catch (NullPointerException e) {
         Logger.logA("FileUtil", "failed parsing " + e);
      } catch (NumberFormatException e) {
         Logger.logA("FileUtil", "failed parsing " + e);
      } catch (XmlPullParserException e) {
         Logger.logA("FileUtil", "failed parsing " + e);
      } catch (IOException e) {
         Logger.logA("FileUtil", "failed IOException " + e);
      } catch (IndexOutOfBoundsException e) {
         Logger.logA("FileUtil", "failed parsing " + e);
      } finally {
         if (fin != null) {
            try {
               fin.close();
            } catch (IOException ioe) {
               Logger.logA("FileUtil", "Failed to close state FileInputStream " + ioe);
            }
         }

      }

      return list;
   }

   /**
    * Truncates dst, then writes a UTF-8 standalone document with root gs and one p element per
    * non-null entry. Null entries are skipped, so ["a", null, "b"] is read back as [a, b]. Errors
    * are logged, not thrown, and can leave a partially written file.
    */
   public static void writeStringList(File dst, ArrayList value) {
      FileOutputStream fos = null;

      try {
         fos = new FileOutputStream(dst);
         XmlSerializer serializer = Xml.newSerializer();
         serializer.setOutput(fos, "UTF-8");
         serializer.startDocument(null, true);
         serializer.startTag(null, "gs");

         for(int i = 0; i < value.size(); ++i) {
            String s = (String)value.get(i);
            if (s != null) {
               serializer.startTag(null, "p");
               serializer.attribute(null, "att", s);
               serializer.endTag(null, "p");
            }
         }

         serializer.endTag(null, "gs");
         serializer.endDocument();
         serializer.flush();
      } catch (IllegalArgumentException e) {
         Logger.logA("FileUtil", "failed write file " + e);
      } catch (IllegalStateException e) {
         Logger.logA("FileUtil", "failed write file " + e);
      } catch (IOException e) {
         Logger.logA("FileUtil", "failed write file " + e);
      } catch (Exception e) {
         Logger.logA("FileUtil", "failed write file " + e);
      } finally {
         if (fos != null) {
            try {
               fos.close();
            } catch (IOException ioe) {
               Logger.logA("FileUtil", "failed close stream " + ioe);
            }
         }

      }

   }

   public static String toHex(byte[] bytes) {
      StringBuilder builder = new StringBuilder();

      for(int i = 0; i < bytes.length; ++i) {
         // Masking with 255 turns the signed byte into 0..255, so byte -1 becomes "ff".
         String hex = Integer.toHexString(bytes[i] & 255);
         // A single-digit value is given a leading zero so that every byte yields exactly two
         // characters; byte 10 gives "a", stored as "0a".
         if (hex.length() == 1) {
            StringBuilder padded = new StringBuilder();
            padded.append("0");
            padded.append(hex);
            builder.append(padded.toString());
         } else {
            builder.append(hex);
         }
      }

      return builder.toString().toLowerCase(Locale.getDefault());
   }

   /**
    * Works like md5Of but uses SHA-256, giving 64 hex characters. Any exception while reading is
    * logged and returns null; try-with-resources closes the stream.
    */
   public static String sha256Of(File file) {
      if (!file.exists()) {
         Logger.logErrorC("FileUtil", "getFileMd5 can't find file");
         return null;
      } else {
         byte[] buf = new byte[1024];
         MessageDigest md5;
         try {
            md5 = MessageDigest.getInstance("SHA-256");
         } catch (NoSuchAlgorithmException e) {
            return null;
         }

         try (FileInputStream fis = new FileInputStream(file)) {
            while(true) {
               int len = fis.read(buf);
               if (len <= 0) {
                  return toHex(md5.digest());
               }

               byte[] data = new byte[len];
               System.arraycopy(buf, 0, data, 0, len);
               md5.update(data);
            }
         } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfoC("FileUtil", e.getMessage());
            return null;
         }
      }
   }
}
