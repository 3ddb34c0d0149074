/*
 * Holds one object pool's settings as mutable values with defaults and does not act on them
 * itself. Minimum size and shrink step are fixed; every other field can be set.
 */
package coldfusion.server.j2ee.pool;

public class PoolMetaData {
    private String poolname = "Pool";
    private transient int initialObjects = 1;
    private final int minimumSize = 0;
    /**
     * Defaults to Integer.MAX_VALUE, so no upper bound applies until setMaximumSize is called.
     */
    private int maximumSize = Integer.MAX_VALUE;
    private transient int objectTimeout = 1200;
    private int skimmerFrequency = 420;
    private final int shrinkBy = 5;
    private boolean maximumSoft = true;
    /**
     * False by default, so pooling stays on unless setDisablePooling(true) is called.
     */
    private boolean disablePooling = false;

    public String getName() {
        return this.poolname;
    }

    public void setName(final String name) {
        // No check is made, so a null or empty name is stored and getName returns it as given.
        this.poolname = name;
    }

    public int getInitialObjects() {
        return this.initialObjects;
    }

    public void setInitialObjects(int initialObjects) {
        this.initialObjects = initialObjects;
    }

    /**
     * Always 0: the minimumSize field is final and has no setter.
     */
    public int getMinimumSize() {
        return this.minimumSize;
    }

    public int getMaximumSize() {
        return this.maximumSize;
    }

    public void setMaximumSize(int maximumSize) {
        // Stored unchecked; nothing here compares it with initialObjects or the fixed minimum of
        // 0.
        this.maximumSize = maximumSize;
    }

    public int getObjectTimeout() {
        return this.objectTimeout;
    }

    public void setObjectTimeout(final int objectTimeout) {
        this.objectTimeout = objectTimeout;
    }

    public int getSkimmerFrequency() {
        return this.skimmerFrequency;
    }

    public void setSkimmerFrequency(final int skimmerFrequency) {
        this.skimmerFrequency = skimmerFrequency;
    }

    /**
     * Always 5: the shrinkBy field is final and has no setter.
     */
    public int getShrinkBy() {
        return this.shrinkBy;
    }

    public boolean isMaximumSoft() {
        return this.maximumSoft;
    }

    public void setMaximumSoft(final boolean maximumSoft) {
        this.maximumSoft = maximumSoft;
    }

    public boolean isDisablePooling() {
        return this.disablePooling;
    }

    public void setDisablePooling(final boolean disablePooling) {
        this.disablePooling = disablePooling;
    }
}
