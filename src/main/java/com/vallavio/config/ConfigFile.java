/*
 * Recognizes reserved configuration file names: isConfigFile compares a name, ignoring case, with
 * each entry of CONFIG_FILES and isNCrypedBox with the first entry only, so a null name yields
 * false.
 */
package com.vallavio.config;

public class ConfigFile {
	
	public static final String NCRYPTED_BOX = ".nCryptedBox";

	public static final String[] CONFIG_FILES = {
		NCRYPTED_BOX,
		".vallaVio",
		"- vallaVio Readme -.htm",
    };
	
	private ConfigFile(){}

	public static final boolean isNCrypedBox(String fileName){
		return NCRYPTED_BOX.equalsIgnoreCase(fileName);
	}
	
	public static boolean isConfigFile(String fileName){
		for(String file : CONFIG_FILES) {
			if(file.equalsIgnoreCase(fileName)) {
				return true;
			}
		}
		return false;
	}
}
