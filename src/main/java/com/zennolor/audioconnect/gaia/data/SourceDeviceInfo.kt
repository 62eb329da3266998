package com.zennolor.audioconnect.gaia.data

object SourceDeviceInfo {
    /**
     * Starts with a default CodecInfo instead of null.
     */
    val codecInfo: Variable<CodecInfo> = Variable(CodecInfo())
}
