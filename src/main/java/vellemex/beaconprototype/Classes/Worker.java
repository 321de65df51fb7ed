package vellemex.beaconprototype.Classes;

import java.util.List;

/**
 * An employee whose work time is logged; the id is the web service's driverId.
 */
public class Worker {
    public String id;
    public String name;

    public Worker(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static String[] getWorkerNamesFromArray(List<Worker> workers) {
        String[] names = new String[workers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = workers.get(i).name;
        }
        return names;
    }
}
