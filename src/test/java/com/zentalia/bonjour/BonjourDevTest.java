package com.zentalia.bonjour;

import android.app.Application;
import android.os.Looper;

import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.presenter.LPServiceCallback;
import com.zentalia.bonjour.presenter.LPServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.speaker.BonjourArea;
import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BonjourDevTest {
    final List<String> events = new CopyOnWriteArrayList<>();

    boolean waitFor(String prefix, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (String e : events) if (e.startsWith(prefix)) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void findAndLose() throws Exception {
        long t0 = System.currentTimeMillis();
        StandInSpeaker s = Speakers.create("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano").start();
        Application app = RuntimeEnvironment.getApplication();
        LPServiceManager m = new LPServiceManager(app, new LPServiceCallback() {
            public void LPServiceAdd(ZentaLiaService z) { events.add("add " + z.getIp() + " " + z.getPort() + " " + z.getUuid() + " " + z.getServiceName()); }
            public void LPServiceRemove(ZentaLiaService z) { events.add("remove " + z.getServiceName() + " " + z.getUuid()); }
            public void LPServiceReady(ZentaLiaService z) { events.add("ready " + z.getServiceName()); }
            public void LPServiceUpdate(ZentaLiaService z) { }
        });
        m.start("_zentalia._tcp");
        assertTrue(events.toString(), waitFor("add", 8000));
        System.out.println("FOUND after " + (System.currentTimeMillis() - t0) + " " + events);
        t0 = System.currentTimeMillis();
        BonjourArea.withdraw(s);
        assertTrue(events.toString(), waitFor("remove", 6000));
        System.out.println("LOST after " + (System.currentTimeMillis() - t0) + " " + events);
        m.stop();
        s.stop();
    }
}
