package org.soltalix.mine.bench

/** JNI bindings to the native miner core. Every method is blocking and synchronous. */
object Native {
    /**
     * Loads on first use of Native, so that first call can throw UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("miner_core")
    }

    external fun info(): String
    external fun selfCheck(maxT: Long): String
    external fun rate(path: String, millis: Long, cpu: Int, stream: Int): String
    external fun piece(path: String, squarings: Long): String
}
