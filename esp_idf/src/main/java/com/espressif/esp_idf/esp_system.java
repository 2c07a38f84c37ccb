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
		// Never returns normally; finish any flash writes before calling it. The reset drops an
		// open OTA operation, and the board comes back running its boot partition.
		esp_ota_ops.UpdatePartition = 0;
		esp_ota_ops.RunningPartition = esp_ota_ops.esp_ota_get_boot_partition();
		throw new RuntimeException();
	}
}
