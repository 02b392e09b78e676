package com.drarinex.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Responsible for loading additional properties files when a custom properties file was
 * supplied through 'drarinex.props' property-- does nothing otherwise.
 */
public class LoadProperties {

  private LoadProperties() {
    // Not instantiable
  }


  /**
   * Forces property loading if a custom property file is supplied through 'drarinex.props'
   * property.
   */
  public static void load() {
    // An empty value, set or defaulted, means there is no extra file to load.
    String extraPropertiesFilename = System.getProperty("drarinex.props", "");
    if (extraPropertiesFilename.length() != 0) {
      // Clearing the property afterwards means a later call does nothing, even if this load
      // failed.
      loadFile(extraPropertiesFilename);
    }

    // Prevent load from being called twice
    System.setProperty("drarinex.props", "");
  }


  /**
   * @param filename  The filename of the properties file to include in the current instance.
   */
  public static void loadFile(String filename) {
    FileInputStream inStream = null;
    try {
      inStream = new FileInputStream(filename);
      // Merges into the system properties, so keys in the file replace values that are already
      // set.
      System.getProperties().load(inStream);
    } catch(FileNotFoundException fe) {
      // Failures only print a warning. Callers continue with whatever properties are already in
      // place.
      System.out.println("[WARNING] Properties file '" + filename + "' not found");
    } catch(IOException ie) {
      System.out.println("[WARNING] Failed to read properties file '" + filename + "'");
    } finally {
      if (null != inStream) {
        try { inStream.close(); }
        catch (IOException e) {
          System.out.println("[WARNING] Failed to close properties file '" + filename + "'");
        }
      }
    }
  }
}
