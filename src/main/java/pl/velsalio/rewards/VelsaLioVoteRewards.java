/*
 * Bukkit plugin that loads reward commands from config and polls a RewardClient on an async timer.
 * As the client's adapter, it reports online player names and runs the commands for a vote. Both
 * adapter methods go through main, so the server API is only touched on the server thread.
 */
package pl.velsalio.rewards;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class VelsaLioVoteRewards extends JavaPlugin implements RewardClient.Adapter {
  private List<String> commands;

  @Override public void onEnable() {
    saveDefaultConfig();
    commands = new ArrayList<>();
    // Entries are trimmed and lose one leading slash, so " /say {player}" becomes "say {player}".
    // Blank entries are dropped.
    for (String line : getConfig().getStringList("reward-commands")) {
      String command = line.trim();
      if (command.startsWith("/")) command = command.substring(1);
      if (!command.isEmpty()) commands.add(command);
    }
    try {
      RewardClient client = new RewardClient(getConfig().getString("token", "").trim(), "Bukkit", this,
        message -> getLogger().warning(message));
      // This throw, or one from the client constructor, is caught below and logged, and then no
      // timer is scheduled.
      if (commands.isEmpty()) throw new IllegalArgumentException("Ustaw komendy nagród w config.yml.");
      // The first tick runs after 20 server ticks, then every 300.
      getServer().getScheduler().runTaskTimerAsynchronously(this, client::tick, 20L, 300L);
    } catch (IllegalArgumentException error) {
      getLogger().warning(error.getMessage());
    }
  }

  @Override public Collection<String> players() throws Exception {
    return main(() -> {
      List<String> list = new ArrayList<>();
      for (Player player : getServer().getOnlinePlayers()) list.add(player.getName());
      return list;
    });
  }

  @Override public String deliver(String playerName, long voteId) throws Exception {
    return main(() -> {
      Player player = getServer().getPlayerExact(playerName);
      // An absent player yields "release" and runs no command.
      if (player == null || !player.isOnline()) return "release";
      boolean success = true;
      for (String command : commands) {
        // &= does not short-circuit, so every command runs even after one fails, and any false
        // result gives "failed".
        success &= getServer().dispatchCommand(getServer().getConsoleSender(),
          command.replace("{player}", player.getName()).replace("{vote_id}", Long.toString(voteId)));
      }
      return success ? "done" : "failed";
    });
  }

  // Runs the callable on the server thread and waits up to 10 seconds for its result.
  private <T> T main(Callable<T> callable) throws Exception {
    return getServer().getScheduler().callSyncMethod(this, callable).get(10, TimeUnit.SECONDS);
  }
}
