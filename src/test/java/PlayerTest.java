import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Player's attack paths, each event played by Game's battle tick with the engine's loop stopped,
 * so the test owns every tick.
 */
public class PlayerTest {

    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.engine.forceDestroyDaemon();
        game = Phone.game;
    }

    /**
     * Builds both sides as Game does and plays one event to its end. A second event waits behind
     * it, so the battle does not end. Returns the lowest the right body stood.
     */
    private static int play(LevelData left, LevelData right, byte[] event) throws Exception {
        Game.leftPlayer = new Player(game, left, null);
        Game.rightPlayer = new Player(game, right, Game.leftPlayer);
        Game.leftPlayer.opponent = Game.rightPlayer;
        Game.leftPlayer.updatePositions();
        Game.rightPlayer.updatePositions();
        Player.clearStages();
        Game.pending.addElement(event);
        Game.pending.addElement(new byte[7]);
        Player.startNextStage();
        game.gameState = 2;
        Sprite2 body = Phone.field(Game.rightPlayer, "body");
        int highest = body.posY;
        for (int tick = 0; tick < 1000 && Game.pendingIndex == 0; tick++) {
            game.update();
            highest = Math.min(highest, body.posY);
        }
        assertEquals("unit " + left.unitId + " against " + right.unitId, 1, Game.pendingIndex);
        return highest;
    }

    private static byte hp(Player player) throws Exception {
        return Phone.<Byte>field(player, "hp");
    }

    @Test
    public void everyAttackPathPlaysToItsEnd() throws Exception {
        for (int critical = 0; critical < 2; critical++) {
            for (int id = 0; id < 5; id++) {
                play(new LevelData(id, 0, 4, 5, 0, 0), new LevelData(5, 2, 5, 5, 0, 0), new byte[] { 0, 0, (byte) critical, 0, 0, 3, 0 });
                assertEquals(23, hp(Game.rightPlayer));
            }
            for (int id = 5; id < 10; id++) {
                play(new LevelData(0, 0, 4, 5, 0, 0), new LevelData(id, 2, 5, 5, 0, 0), new byte[] { 1, 0, (byte) critical, 0, 0, 3, 0 });
                assertEquals(27, hp(Game.leftPlayer));
            }
        }
    }

    @Test
    public void aMissFlinchesAndDealsNothing() throws Exception {
        LevelData bandit = new LevelData(5, 2, 5, 5, 0, 0);
        int highest = play(new LevelData(0, 0, 4, 5, 0, 0), bandit, new byte[] { 0, 1, 1, 0, 0, 0, 0 });
        Sprite2 body = Phone.field(Game.rightPlayer, "body");
        // The flinch lifts the body 6 px; it stands at home again when the event ends.
        assertEquals(body.posY - 6, highest);
        assertEquals(bandit.hp, hp(Game.rightPlayer));
    }

    @Test
    public void aDrainHealsTheActor() throws Exception {
        LevelData monk = new LevelData(4, 0, 4, 5, 0, 16);
        monk.hp = 20;
        play(monk, new LevelData(5, 2, 5, 5, 0, 0), new byte[] { 0, 0, 1, 0, 0, 6, 4 });
        assertEquals(24, hp(Game.leftPlayer));
        assertEquals(20, hp(Game.rightPlayer));
    }
}
