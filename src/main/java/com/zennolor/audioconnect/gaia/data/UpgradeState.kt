/*
 * Names the states an upgrade can be in, including NONE and ERROR.
 */
package com.zennolor.audioconnect.gaia.data

enum class UpgradeState {
    NONE, DATA_TRANSFER, VALIDATION, TRANSFER_COMPLETE, IN_PROGRESS, COMMIT, ERROR
}
