package nav.client;

/**
 * Handed to NavAppClientFactory.create; the client it creates belongs to this listener.
 */
public interface NavAppListener {
}
