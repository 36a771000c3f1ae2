// Stand-in for the host SDK's message handler: only the members the plug-in calls.
package space.sdk.core.rac;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import space.sdk.core.entities.comm.CommAdapter;

public class RACMessageHandler {

    public static final List<CommAdapter> egressAdapters = new CopyOnWriteArrayList<>();
}
