package com.espressif.esp_idf;

public class esp_system {
	/**
	* SYNOPSIS
	* 	void esp_restart();
	*
	* DESCRIPTION
	* 	Reset the board via software.
	*  
	* RETURN
	* 	Returns nothing.
	*
	*/
	public static void esp_restart() {
		// Never returns normally; finish any flash writes before calling it.
		throw new RuntimeException();
	}
}
