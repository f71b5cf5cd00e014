// Stand-in for the Velocity proxy.
package com.velocitypowered.proxy;

import com.google.gson.*;
import com.google.inject.Guice;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.*;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.*;
import org.slf4j.*;

public class Velocity extends ProxyServer {
    public final Object plugin;
    private final Map<String, Player> players = new HashMap<>();

    public Velocity(Path pluginsDirectory, String... serverNames) throws Exception {
        super(serverNames);
        JsonObject description = JsonParser.parseReader(new InputStreamReader(
                Velocity.class.getResourceAsStream("/velocity-plugin.json"))).getAsJsonObject();
        String id = description.get("id").getAsString();
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDirectory.resolve(id));
        }).getInstance(Class.forName(description.get("main").getAsString()));
        getEventManager().register(plugin, plugin);
        getEventManager().fire(new ProxyInitializeEvent());
    }

    public boolean handle(String line) {
        String[] args = line.split(" ");
        switch (args[0]) {
            case "join" -> {
                Player player = new Player(this, args[1], args[2], args.length > 3 ? args[3] : null);
                players.put(args[1], player);
                // This stub ignores the login result, whereas Velocity refuses the connection when
                // a listener denies the login.
                getEventManager().fire(new LoginEvent());
                player.connect(getServer(serverNames.get(0)).orElseThrow());
            }
            case "quit" -> players.get(args[1]).leave("left the proxy");
            case "stop" -> getEventManager().fire(new ProxyShutdownEvent());
        }
        return !"stop".equals(args[0]);
    }

    public static void main(String[] args) throws Exception {
        Velocity velocity = new Velocity(Path.of("plugins"), args);
        Scanner console = new Scanner(System.in);
        while (velocity.handle(console.hasNextLine() ? console.nextLine() : "stop")) {
        }
    }
}
