package jalrero.server;

public class EmptyHolder {
}
