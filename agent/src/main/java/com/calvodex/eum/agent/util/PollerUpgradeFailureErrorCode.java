/*
 * Failure reasons for a poller upgrade, covering download, checksum, extraction, disk space,
 * rollback and nginx steps. Each reason carries a fixed integer in value, numbered 0 to 11 in
 * declaration order.
 */
package com.calvodex.eum.agent.util;

public enum PollerUpgradeFailureErrorCode {
    DOWNLOAD_FAILED(0),
    CHECKSUM_VALIDATION_FAILED(1),
    EXTRACTION_FAILED(2),
    INSUFFICIENT_DISK_SPACE_ERROR(3),
    ROLLBACK_BACKUP_DIRECTORY_NOT_FOUND(4),
    ROLLBACK_BACKUP_DIRECTORY_EXPIRED(5),
    EXTRACTION_FAILED_ROLLBACK_COMPLETED(6),
    EXTRACTION_AND_ROLLBACK_FAILED(7),
    ROLLBACK_FAILED(8),
    NGINX_BACKUP_FAILURE(9),
    NGINX_EXTRACTION_FAILURE(10),
    NGINX_BACKUP_RESTORE_FAILURE(11);

    public final int value;
    PollerUpgradeFailureErrorCode(int code) {
        this.value = code;
    }
}
