package coldfusion.util;

/** Static helpers of the runtime. */
public class Utils {
}
