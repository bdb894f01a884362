/*
 * Plays the board game directly, without a canvas. A Player handler feeds one action into each
 * update, and a fixed random seed makes every test start the same match. Helpers move to the round
 * mode a test needs and press confirm until flags records a result. Some place the keeper and ball
 * by hand to force a goal or a miss. The tests then check scores, block counts, the bonus, save
 * and load, the collision kinds and the cursor grid.
 */
package app.board;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import model.Listener;
import model.SnapshotData;
import model.StateHandler;

import org.junit.Before;
import org.junit.Test;

public class BoardGameTest {
  /** Hands the game the pending action through a Tracker, as GameScreen.apply does. */
  static class Player implements StateHandler {
    Tracker tracker;
    int action;

    public Listener apply(SnapshotData data) {
      tracker.setValue(action);
      action = 0;
      return tracker;
    }

    public void execute() {
      tracker = new Tracker();
    }
  }

  private final Player player = new Player();
  /**
   * The play area is 176 by 208, the same size GameCanvas caps the screen area to.
   */
  private final BoardGame game = new BoardGame(176, 208, player, null, null);

  @Before
  public void startMatch() {
    // The seed is set before the match starts, so every test plays the same random sequence.
    BoardGame.RNG.setSeed(7);
    game.notifyHandler(1);
  }

  private void press(int action) {
    player.action = action;
    game.update();
  }

  private void toMode(int mode) {
    if (game.getMode() != mode) {
      // A single startTurn is taken to switch to the other mode.
      game.startTurn();
    }
  }

  /** Confirms every choice until the round records a result. */
  private void playRound(int mode) {
    toMode(mode);
    // Action 6 confirms each choice. The bound of 100 stops a round that never records a result.
    for (int i = 0; i < 100 && game.state.flags == 0; i++) {
      press(6);
    }
  }

  /** Plays a round whose ball ends inside the goal (a goal) or away from everything (a miss). */
  private void playRoundEnding(int mode, boolean goal) {
    toMode(mode);
    BattleState s = game.state;
    for (int i = 0; i < 100 && s.flags == 0; i++) {
      boolean lastStep = mode == 1 ? s.ball.level == 12 : s.ball.level == 0 && s.combo.finished;
      // On the last step of phase 4, the keeper is moved off the board and the ball is placed
      // either inside the goal or at the origin. These are the same positions that the collision
      // test shows give kinds 0 and 1.
      if (s.phase == 4 && lastStep) {
        s.keeper.setPosition(-100, -100);
        s.ball.setPosition(goal ? s.footprint.column + 30 : 0, goal ? s.footprint.row + 12 : 0);
      }
      press(6);
    }
  }

  private byte[] save(BoardGame board) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    board.save(out);
    return out.toByteArray();
  }

  @Test
  public void keeperRoundRecordsAResult() {
    playRound(0);
    BattleState s = game.state;
    assertTrue(s.flags != 0);
    assertEquals(1, s.columnCount);
    // The expected score depends on whose turn the round was.
    assertEquals(game.getTurn() == 0 ? 1 : 0, s.getExtra());
    assertEquals(0, game.getProgress());
    // Level is 1 after flags 2 and 2 otherwise.
    assertEquals(s.flags == 2 ? 1 : 2, s.level);
  }

  @Test
  public void shooterRoundRecordsAResult() {
    playRound(1);
    BattleState s = game.state;
    assertTrue(s.flags != 0);
    assertEquals(1, s.columnCount);
    assertEquals(game.getTurn() == 0 ? 1 : 0, game.getProgress());
    assertEquals(0, s.getExtra());
  }

  @Test
  public void savedMatchLoadsIntoANewGameAsTheSameMatch() throws IOException {
    playRound(0);
    game.startTurn();
    // Six confirms leave the second round unfinished, so a match is saved mid-round.
    for (int i = 0; i < 6; i++) {
      press(6);
    }
    byte[] saved = save(game);
    BoardGame loaded = new BoardGame(176, 208, new Player(), null, null);
    loaded.load(new ByteArrayInputStream(saved));
    // Loading and saving again must give the same bytes.
    assertArrayEquals(saved, save(loaded));
    assertEquals(1, loaded.state.kind);

    // The original is played to a result with no key. The loaded copy updates with its own Player,
    // which also sends 0, and both must end with the same saved bytes.
    while (game.state.flags == 0) {
      press(0);
    }
    for (int i = 0; i < 100 && loaded.state.flags == 0; i++) {
      loaded.update();
    }
    assertArrayEquals(save(game), save(loaded));
  }

  @Test
  public void collisionKindTellsRoadHitEdgeGoalAndMiss() {
    toMode(0);
    BattleState s = game.state;
    Footprint goal = s.footprint;
    // The ball on the keeper gives 3. With the keeper away, the goal's left edge, top row and
    // right edge give 2, its inside gives 0, and the origin gives 1.
    s.ball.setPosition(s.keeper.posX, s.keeper.baseY);
    assertEquals(3, game.collisionKind());
    s.keeper.setPosition(-100, -100);
    s.ball.setPosition(goal.column, goal.row + 12);
    assertEquals(2, game.collisionKind());
    s.ball.setPosition(goal.column + 30, goal.row);
    assertEquals(2, game.collisionKind());
    s.ball.setPosition(goal.column + goal.width, goal.row + 12);
    assertEquals(2, game.collisionKind());
    s.ball.setPosition(goal.column + 30, goal.row + 12);
    assertEquals(0, game.collisionKind());
    s.ball.setPosition(0, 0);
    assertEquals(1, game.collisionKind());
  }

  /** Starts a match at the given difficulty, sets its block and goals, and plays one round of it. */
  private BattleState playBlockRound(int difficulty, int shots, int goals, int against, int mode, boolean goal) {
    game.notifyHandler(difficulty);
    BattleState s = game.state;
    // This sets the shots taken, the goals scored and the goals conceded before the round is
    // played.
    s.columnCount = shots;
    s.progress = goals;
    s.extra = against;
    playRoundEnding(mode, goal);
    return s;
  }

  @Test
  public void blockOfTenEndsTheMatchOnlyWithUnequalScores() {
    // Difficulty 1, 9 shots at 3 to 3, and a scored shooter round give 4 to 3. The block ends with
    // flags 1, a bonus of 200, and the shot count starting again at 0.
    BattleState s = playBlockRound(1, 9, 3, 3, 1, true);
    assertEquals(1, s.counter);
    assertEquals(1, s.flags);
    assertEquals(2, s.level);
    assertEquals(0, s.columnCount);
    assertEquals(1, s.rowCount);
    assertEquals(200, s.computeBonus());

    // A goal conceded in a keeper round at difficulty 2 gives 3 to 4, so flags is 2 and the bonus
    // is 0.
    s = playBlockRound(2, 9, 3, 3, 0, true);
    assertEquals(1, s.counter);
    assertEquals(2, s.flags);
    assertEquals(1, s.level);
    assertEquals(0, s.computeBonus());

    // A miss at 3 to 3 leaves the scores equal, so counter stays 0.
    s = playBlockRound(0, 9, 3, 3, 1, false);
    assertEquals(0, s.counter);
    assertEquals(2, s.flags);
    assertEquals(1, s.rowCount);

    // After 3 shots, a round at 5 to 0 gives 4 shots, which getHalfColumns turns into 2.
    s = playBlockRound(0, 3, 5, 0, 1, false);
    assertEquals(0, s.counter);
    assertEquals(4, s.columnCount);
    assertEquals(2, game.getHalfColumns());
  }

  @Test
  public void cursorStaysInsideTheThreeByThreeGrid() {
    toMode(0);
    press(0);
    // Two presses of action 0 reach phase 2, where the cursor moves.
    press(0);
    assertEquals(2, game.state.phase);
    // Three steps in each direction are one more than the grid allows, so the cursor must stop at
    // 0x00, which is slot 0.
    for (int action : new int[] {1, 1, 1, 2, 2, 2}) {
      press(action);
    }
    assertEquals(0x00, game.state.cursor);
    assertTrue(game.state.slots[0].active);
    for (int action : new int[] {3, 3, 3, 5, 5, 5}) {
      press(action);
    }
    // Both hex digits stop at 2, so 0x22 is slot 8, the last of the 3 by 3 grid.
    assertEquals(0x22, game.state.cursor);
    assertTrue(game.state.slots[8].active);
    // Confirming moves to phase 4 with the cursor's cell, 8, selected.
    press(6);
    assertEquals(4, game.state.phase);
    assertEquals(8, game.state.selectedCell);
  }
}
