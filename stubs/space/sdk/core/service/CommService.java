// Stand-in for the host SDK's communication service: an empty type, nothing calls it.
package space.sdk.core.service;

public class CommService {
}
