// Stand-in for a MongoDB server (MongoDB is not in Debian's packages), for running the program with mongodb.enabled=true:
// de.bwaldvogel mongo-java-server with its in-memory backend (no replica set, so no sessions or transactions; data is
// lost when it stops), served on localhost.
// Run: mvn -q -f stubs/mongo/pom.xml compile exec:java [-Dexec.args="27017"]
//  or: java -cp <mongo-java-server jars> stubs/mongo/MongoStub.java [port=27017]
// The program then takes: --mongodb.enabled=true --spring.data.mongodb.host=localhost --spring.data.mongodb.port=27017
//   --spring.data.mongodb.database=<name>
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("in-memory MongoDB stand-in on " + server.getLocalAddress());
        Thread.currentThread().join();
    }
}
