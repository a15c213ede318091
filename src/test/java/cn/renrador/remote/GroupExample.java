package cn.renrador.remote;

import cn.renrador.model.entity.TrailEntity;

import org.junit.Test;

/**
 * Example, not one of the tests: users 5 and 9 share the whiteboard of group "example" on this
 * machine's broker (HostTest sets made-up keys and points ONS_MQTT_BROKER_URL at the broker).
 * 5 sends a trail and what 9's listeners hear is printed. Run it with the command in README.md.
 */
public class GroupExample extends HostTest {
    @Test
    public void run() {
        RemoteAdapter user5 = new RemoteAdapter(activity, 5, "example");
        RemoteAdapter user9 = new RemoteAdapter(activity, 9, "example");
        start(user5);
        Events heard9 = start(user9);

        TrailEntity trail = new TrailEntity();
        trail.setKey("stroke-1");
        user5.sendTrails(trails(5, 0, 1, 0xff0000ff, trail));
        await(() -> heard9.contains("trails type 0 of user 5"));
        for (String line : heard9.lines) {
            System.out.println("user 9 heard: " + line);
        }

        user5.stop();
        user9.stop();
    }
}
