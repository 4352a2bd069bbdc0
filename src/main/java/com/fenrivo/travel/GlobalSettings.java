/*
 * Shared constants: a storage folder name and the base address for country downloads.
 */
package com.fenrivo.travel;

public class GlobalSettings {
	static final String STORAGE_DIR = "example.travel/";

	static final String DOWNLOAD_URL = "http://files.example/countries/";
}
