/*
 * Stand-in for the materialshowcaseview library's ShowcaseConfig (uk.co.deanwild), which Maven
 * Central doesn't serve: what a sequence applies to its items, here the wait before each is shown.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {

    private long delay = 0;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
