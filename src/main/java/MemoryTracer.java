/**
 * Memory usage tracer. Prints the free heap memory together with a message.
 */
public final class MemoryTracer {
/**
 * Free memory samples, indexed by the sample depth.
 */
  static long[] memorySamples = new long[31];
/**
 * Current depth in the sample stack.
 */
 static int sampleDepth = 15;
/**
 * Prints the message of an exception.
 *
 * @param exception Any Exception.
 */
 public static void traceException(Exception exception) {
     trace("   !!! " + exception.getMessage());
 }
/**
 * Traces the use of memory. On entering a sample point the free memory is stored;
 * on leaving it the memory allocated since then is printed.
 */
 public static void traceAllocation(String profileID, boolean samplePointIn) {
     // Collecting first makes freeMemory reflect live objects rather than uncollected garbage.
     // trace and logTrace do the same.
     System.gc();
     long memFree = Runtime.getRuntime().freeMemory();
     long memExpended = 0;
     // Every entering call must be matched by a leaving call. Depth starts at 15, so more than 16
     // nested entries overflow the array.
     if (samplePointIn) {
         memorySamples[sampleDepth] = memFree;
         sampleDepth++;
     } else {
         sampleDepth--;
         // For example, 500000 free on entering and 480000 free on leaving prints 20000 allocated.
         memExpended = memorySamples[sampleDepth] - memFree;
     }
     System.out.print("Trace memory (" + memFree + ") > ");
     System.out.print(profileID);
     if (!samplePointIn) {
         System.out.print("  ***  Memory alloced: " + memExpended + " *** ");
     }
     System.out.println();
 }
 public static void trace(String tmpMessage) {
     System.gc();
     long memFree = Runtime.getRuntime().freeMemory();
     System.out.print("Trace memory (" + memFree + ") > ");
     System.out.println(tmpMessage);
 }
 public static void logTrace(String tmpMessage) {
     System.gc();
     long memFree = Runtime.getRuntime().freeMemory();
     System.out.print("Trace memory (" + memFree + ") > ");
     System.out.println(tmpMessage);
 }
 }
