// Stand-in for the risk-control SDK's runner, which no registry serves: runs a block and swallows
// what it throws.
package e

object SafeRunner {
    fun run(block: () -> Unit) {
        try {
            block()
        } catch (_: Throwable) {
        }
    }
}
