/*
 * Checks that a restart, which the mock signals by throwing a RuntimeException, runs the chosen
 * boot slot and drops an update that was begun but never ended.
 */
package com.espressif.esp_idf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EspSystemTest {

	@Test
	public void restartRunsTheBootPartitionAndDropsAnOpenUpdate() {
		EspOtaOpsTest.update(1);
		esp_ota_ops.esp_ota_set_boot_partition(1);
		esp_ota_ops.esp_ota_begin(2, esp_ota_ops.OTA_SIZE_UNKNOWN);
		assertThrows(RuntimeException.class, esp_system::esp_restart);
		assertEquals(1, esp_ota_ops.esp_ota_get_running_partition());
		// The slot after the now running slot 1 is 2.
		assertEquals(2, esp_ota_ops.esp_ota_get_next_update_partition(0));
		assertEquals(esp_err.ESP_ERR_INVALID_ARG, esp_ota_ops.esp_ota_write(EspOtaOpsTest.image(1), 0, 1));
	}
}
