/*
 * Picks a slot index at random for a computer move, from BoardGame's shared random source. The
 * choice depends on the mode, the action and, in mode 1, the opponent's last move. Slot indexes
 * follow the column + row * 3 grid used by BattleState. Every mode, action or previous move that
 * has no case here returns 0.
 */
package app.board;

/**
 * MoveSelector: picks a random slot index depending on the mode, the action
 * and the previous move.
 */
public class MoveSelector {
    public int chooseMove(int mode, int action, int lastOpponentMove) {
        int move = 0;
        switch (mode) {
            case 0:
                switch (action) {
                    case 1:
                        // Draws 0 to 10 give 0, draws 11 to 20 give 1 and draws 21 to 29 give 2,
                        // so the three moves get 11, 10 and 9 chances in 30. For example, a draw
                        // of 15 returns 1.
                        int group = BoardGame.RNG.nextInt(30);
                        if (group <= 10) {
                            move = 0;
                        } else if (group <= 20) {
                            move = 1;
                        } else {
                            move = 2;
                        }
                        break;
                    case 2:
                        // Each of the eight draws maps to one grid index, with draw 0 taking the
                        // center, 4.
                        int t = BoardGame.RNG.nextInt(8);
                        switch (t) {
                            case 0: move = 4; break;
                            case 1: move = 3; break;
                            case 2: move = 5; break;
                            case 3: move = 1; break;
                            case 4: move = 0; break;
                            case 5: move = 2; break;
                            case 6: move = 7; break;
                            case 7: move = 6; break;
                            case 8: move = 8; break;
                        }
                        break;
                }
                break;
            case 1:
                switch (action) {
                    case 2:
                        // The opponent's previous move narrows the pool. After 0, draws 0 to 4
                        // give 4, 3, 5, 7 or 6, which are middle and bottom row cells. After 2,
                        // they give 4, 3, 5, 1 or 0, which are middle and top row cells. After 1,
                        // any of the eight listed cells can be drawn.
                        switch (lastOpponentMove) {
                            case 0:
                                int t = BoardGame.RNG.nextInt(5);
                                switch (t) {
                                    case 0: move = 4; break;
                                    case 1: move = 3; break;
                                    case 2: move = 5; break;
                                    case 3: move = 7; break;
                                    case 4: move = 6; break;
                                    case 5: move = 8; break;
                                }
                                break;
                            case 1: 
                                int t2 = BoardGame.RNG.nextInt(8);
                                switch (t2) {
                                    case 0: move = 4; break;
                                    case 1: move = 3; break;
                                    case 2: move = 5; break;
                                    case 3: move = 1; break;
                                    case 4: move = 0; break;
                                    case 5: move = 2; break;
                                    case 6: move = 7; break;
                                    case 7: move = 6; break;
                                    case 8: move = 8; break;
                                }
                                break;
                            case 2:
                                int t3 = BoardGame.RNG.nextInt(5);
                                switch (t3) {
                                    case 0: move = 4; break;
                                    case 1: move = 3; break;
                                    case 2: move = 5; break;
                                    case 3: move = 1; break;
                                    case 4: move = 0; break;
                                    case 5: move = 2; break;
                                }
                                break;
                        }
                        break;
                }
                break;
        }
        return move;
    }
}
