package com.espressif.esp_idf;

import java.util.Arrays;

/**
 * Partitions travel as int handles, not objects; 0 stands for no partition, as the getters below
 * return it when the OTA data matches none.
 */
public class esp_ota_ops {
	/**
	 * Negative, so it cannot be mistaken for a real byte count; it asks esp_ota_begin to erase the
	 * whole partition.
	 */
	public static final int OTA_SIZE_UNKNOWN = -1;   /* Used for esp_ota_begin() if new image size is unknown */

	/**
	 * Error codes of the OTA API, base plus offset as in nvs.
	 */
	private static final int ESP_ERR_OTA_BASE = 0x1500;
	/**
	 * The new app image is not found or corrupt
	 */
	public static final int ESP_ERR_OTA_VALIDATE_FAILED = (ESP_ERR_OTA_BASE + 0x03);

	/**
	 * The slots ota_0, ota_1 and ota_2 are handles 1 to 3, each a simulated flash of one fixed size.
	 */
	private static final int PARTITION_COUNT = 3;
	private static final int PARTITION_SIZE = 1024 * 1024;
	private static final byte ERASED = (byte) 0xFF;
	private static final byte APP_IMAGE_MAGIC = (byte) 0xE9;

	private static final byte[][] Partitions = new byte[PARTITION_COUNT][PARTITION_SIZE];
	private static final boolean[] ValidImages = new boolean[PARTITION_COUNT];
	/**
	 * The slot of the one open OTA operation, 0 when none is open, and where its next write lands.
	 */
	static int UpdatePartition = 0;
	private static int UpdateOffset = 0;
	private static int BootPartition = 0;
	/**
	 * The board starts on its factory app, which is no OTA slot; esp_restart boots the boot
	 * partition.
	 */
	static int RunningPartition = 0;
	
	/**
	* SYNOPSIS
	*   int esp_ota_begin(esp_partition_t *partition, int image_size);
	*
	* DESCRIPTION
	*   Commence an OTA update writing to the specified partition.
	*
	*   The specified partition is erased to the specified image size.
	*
	*   If image size is not yet known, pass OTA_SIZE_UNKNOWN which will 
	*   cause the entire partition to be erased.
	*
	* PARAMETERS
	*   * partition: Partition to write to.
	*   * image_size: Number of bytes to erase.
	*
	* RETURNS
	*   * 0 : OTA operation commenced successfully.
	*   * Other value: Error starting OTA.
	*/
	public static int esp_ota_begin(int partition, int image_size) {
		if (!isSlot(partition)) {
			return esp_err.ESP_ERR_INVALID_ARG;
		}
		if (image_size > PARTITION_SIZE) {
			return esp_err.ESP_ERR_INVALID_SIZE;
		}
		Arrays.fill(Partitions[partition - 1], 0, image_size == OTA_SIZE_UNKNOWN ? PARTITION_SIZE : image_size, ERASED);
		ValidImages[partition - 1] = false;
		UpdatePartition = partition;
		UpdateOffset = 0;
		return esp_err.ESP_OK;
	}
		
	/**
	* SYNOPSIS
	*   int esp_ota_write(byte[] data, int offset, int size);
	*
	* DESCRIPTION
	*   Write OTA update data to partition
	*
	*   This function can be called multiple times as
	*   data is received during the OTA operation. Data is written
	*   sequentially to the partition.
	*
	* PARAMETERS
	*   * data: Data to write
	*   * offset: Offset into the data buffer.
	*   * size: Size of data buffer in bytes.
	*
	* RETURNS
	*   0 if data was written successfully
	*   ESP_ERR_INVALID_ARG if handle is invalid
	*   ESP_ERR_OTA_VALIDATE_FAILED if the new app is not found or corrupt
	*   ESP_ERR_FLASH_OP_TIMEOUT or ESP_ERR_FLASH_OP_FAIL if state is
	*   corrupted
	*/
	public static int esp_ota_write(byte[] data, int offset, int size) {
		// Data lands sequentially after the previous write, so chunks must be passed in image
		// order; offset picks a position in data, not in the partition.
		if (UpdatePartition == 0) {
			return esp_err.ESP_ERR_INVALID_ARG;
		}
		if (UpdateOffset + size > PARTITION_SIZE) {
			return esp_err.ESP_ERR_INVALID_SIZE;
		}
		System.arraycopy(data, offset, Partitions[UpdatePartition - 1], UpdateOffset, size);
		UpdateOffset += size;
		return esp_err.ESP_OK;
	}
	
	/**
	* SYNOPSIS
	*   int esp_ota_end()
	*
	* DESCRIPTION
	*   Finish OTA update and validate newly written app image.
	*
	* NOTES
	*   After calling end, the OTA handle is invalid
	*   and a new call to esp_ota_begin() is necessary to perform another
	*   OTA operation.
	*
	* PARAMETERS
	*   None
	*
	* RETURNS
	*   0 if newly written OTA app image is valid
	*   ESP_ERR_INVALID_ARG if handle is invalid
	*   ESP_ERR_OTA_VALIDATE_FAILED if the new app is not found or corrupt
	*   ESP_ERR_FLASH_OP_TIMEOUT or ESP_ERR_FLASH_OP_FAIL if state is
	*   corrupted
	*   ESP_ERR_OTA_SELECT_INFO_INVALID if OTA data partition
	*   is not found or corrupt
	*/
	public static int esp_ota_end() {
		// Takes no handle, so it closes the one operation opened by esp_ota_begin; any further
		// esp_ota_write needs a new begin first.
		if (UpdatePartition == 0) {
			return esp_err.ESP_ERR_INVALID_ARG;
		}
		int partition = UpdatePartition;
		UpdatePartition = 0;
		// Valid when something was written and it starts with the app image magic byte.
		ValidImages[partition - 1] = UpdateOffset > 0 && Partitions[partition - 1][0] == APP_IMAGE_MAGIC;
		return ValidImages[partition - 1] ? esp_err.ESP_OK : ESP_ERR_OTA_VALIDATE_FAILED;
	}

	/**
	* SYNOPSIS
	*   int esp_ota_set_boot_partition(esp_partition_t *partition)
	*
	* DESCRIPTION
	*   Configure OTA data to boot from specified partition.
	*
	* PARAMETERS
	*   * partition: Pointer to info for partition containing app image to boot from.
	*
	* RETURNS
	*   * 0 if operation succeeded
	*   * ESP_ERR_INVALID_ARG if partition or partition->type is
	*     invalid
	*   * ESP_ERR_OTA_VALIDATE_FAILED if the new app is not found
	*     or corrupt
	*   * ESP_ERR_OTA_SELECT_INFO_INVALID if OTA data partition
	*     is not found or corrupt
	*   * ESP_ERR_FLASH_OP_TIMEOUT or ESP_ERR_FLASH_OP_FAIL if
	*     flash write failed
	*/
	public static int esp_ota_set_boot_partition(int partition) {
		if (!isSlot(partition)) {
			return esp_err.ESP_ERR_INVALID_ARG;
		}
		if (!ValidImages[partition - 1]) {
			return ESP_ERR_OTA_VALIDATE_FAILED;
		}
		BootPartition = partition;
		return esp_err.ESP_OK;
	}
	
	/**
	* SYNOPSIS
	*   int esp_ota_get_boot_partition();
	*
	* DESCRIPTION
	*   Get partition for booting.
	*
	* RETURNS
	*   It is possible that no partition matches because
	*   the OTA data is corrupted. 
	*   0 means that no partition found.
	*/	
	public static int esp_ota_get_boot_partition() {
		// May differ from the running partition after a new boot partition is set and before a
		// restart; check for 0.
		return BootPartition;
	}
	
	/**
	* SYNOPSIS
	*   int esp_ota_get_running_partition();
	*
	* DESCRIPTION
	*   Get partition for running.
	*
	* RETURNS
	*   It is possible that no partition matches because
	*   the OTA data is corrupted. 
	*   0 means that no partition found.
	*/	
	public static int esp_ota_get_running_partition() {
		return RunningPartition;
	}

	/**
	* SYNOPSIS
	*   int esp_ota_get_next_update_partition(int start_from);
	*
	* DESCRIPTION
	*   Get primary or alternative partition for update.
	*
	* PARAMETERS
	*   * start_from: If pass NULL then the function will return the partition to write to firstly.
	*     Next partition can be found in two ways:
	*     * variant 1: by calling the function again and passing NULL to the start_from argument, or
	*     * variant 2: by passing a current partition and get a next partition to write to.
	*
	* Partition iteration can be implemented in two ways:
	*   This function can give one of two or more next app partitions that are ota
	    * for example, there are ota_0 (1), ota_1 (2), ota_2 (3), then
	    * next(NULL) return_partition = ota_0(1),
	    * next(ota_0) return_partition = ota_1(2), next(ota_1) return_partition = ota_2(3), next(ota_2) return_partition = ota_0(1).
	    * note: if you set selected_partition more than 2 times, but did not OTA in the past,
	    * then there will be a check inside function that all selected partitions are the same (same label)
	    * and this partition is returned (for example, ota_1(2)).
	*
	* RETURNS
	*   If the initial partition not found then the function return NULL.
	*/
	public static int esp_ota_get_next_update_partition(int start_from) {
		// Pass 0 in place of NULL to start from the running partition. Iteration wraps: with
		// ota_0, ota_1 and ota_2, passing ota_2 yields ota_0 again, so a loop must stop when its
		// first handle returns.
		int start = (start_from == 0) ? RunningPartition : start_from;
		if (start < 0 || start > PARTITION_COUNT) {
			return 0;
		}
		// The factory app (0) is followed by ota_0, like ota_2.
		return start % PARTITION_COUNT + 1;
	}

	private static boolean isSlot(int partition) {
		return partition >= 1 && partition <= PARTITION_COUNT;
	}
}
