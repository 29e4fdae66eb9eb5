package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in: the small flat that the stand-in x901 robot (SimRobot) cleans, and the map and path
 * formats it reports. Cells are 5 cm, in the robot's own units: x to the right, y up, (0, 0) at
 * the centre of its 1500 x 1500 grid, so a cell lies on grid column 750 + x and grid row 750 + y.
 * The flat is 6 m x 4 m: room 11 on the left, rooms 12 (top) and 13 (bottom) on the right, with a
 * door between each and a cupboard in room 11.
 */
final class SimHome {

    static final int X0 = -60, X1 = 59, Y0 = -40, Y1 = 39;
    static final int W = X1 - X0 + 1, H = Y1 - Y0 + 1;
    static final int DOCK_X = -57, DOCK_Y = -20;
    /** Map cell codes: obstacle, and a cell nobody has seen (not drawn). Rooms use their id. */
    static final int OBSTACLE = 1, UNSEEN = 3;
    /** Rooms: id, then the floor rectangle x0, y0, x1, y1 (inclusive). */
    static final int[][] ROOMS = {{11, -59, -39, -11, 38}, {12, -9, 1, 58, 38}, {13, -9, -39, 58, -1}};

    private SimHome() {
    }

    /** The cell code at (x, y): 0 outside the flat, 1 for walls and furniture, else the room id. */
    static int cell(int x, int y) {
        if (x < X0 || x > X1 || y < Y0 || y > Y1) {
            return 0;
        }
        if (x == -10 && y >= -4 && y <= 4) {
            return 11;
        }
        if (y == 0 && x >= 20 && x <= 29) {
            return 12;
        }
        if (x >= -40 && x <= -34 && y >= 14 && y <= 20) {
            return OBSTACLE;
        }
        for (int[] r : ROOMS) {
            if (x >= r[1] && x <= r[3] && y >= r[2] && y <= r[4]) {
                return r[0];
            }
        }
        return OBSTACLE;
    }

    static int index(int x, int y) {
        return (y - Y0) * W + (x - X0);
    }

    static boolean inside(int x, int y) {
        return x >= X0 && x <= X1 && y >= Y0 && y <= Y1;
    }

    static boolean floor(int x, int y) {
        return cell(x, y) >= 11;
    }

    static boolean free(int x, int y, boolean[] blocked) {
        return floor(x, y) && !blocked[index(x, y)];
    }

    /** Cells the robot must not enter: enabled virtual walls and no-go zones of a walls blob. */
    static boolean[] blocked(byte[] walls) {
        boolean[] b = new boolean[W * H];
        if (walls[0] == 1) {
            for (int i = 0; i < walls[1] && 9 + 8 * i < walls.length; i++) {
                int o = 2 + 8 * i;
                int x1 = s16(walls, o), y1 = s16(walls, o + 2), x2 = s16(walls, o + 4), y2 = s16(walls, o + 6);
                int n = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
                for (int k = 0; k <= n; k++) {
                    int x = n == 0 ? x1 : Math.round(x1 + (x2 - x1) * k / (float) n);
                    int y = n == 0 ? y1 : Math.round(y1 + (y2 - y1) * k / (float) n);
                    if (inside(x, y)) {
                        b[index(x, y)] = true;
                    }
                }
            }
        }
        if (walls[82] == 1) {
            for (int i = 0; i < walls[83] && 100 + 17 * i < walls.length; i++) {
                int o = 84 + 17 * i;
                // Only no-go zones (type 0) keep the vacuum out; no-mop zones do not.
                if ((((walls[o] & 0xFF) - 4) >> 4) != 0) {
                    continue;
                }
                int[] q = quad(walls, o + 1);
                for (int y = Y0; y <= Y1; y++) {
                    for (int x = X0; x <= X1; x++) {
                        if (inQuad(q, x, y)) {
                            b[index(x, y)] = true;
                        }
                    }
                }
            }
        }
        return b;
    }

    /** Four points (x, y) as signed 16-bit pairs from offset o. */
    static int[] quad(byte[] bytes, int o) {
        int[] q = new int[8];
        for (int i = 0; i < 8; i++) {
            q[i] = s16(bytes, o + 2 * i);
        }
        return q;
    }

    static boolean inQuad(int[] q, int x, int y) {
        boolean in = false;
        for (int i = 0, j = 3; i < 4; j = i++) {
            int xi = q[2 * i], yi = q[2 * i + 1], xj = q[2 * j], yj = q[2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (float) (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    static int s16(byte[] b, int o) {
        return (short) (((b[o] & 0xFF) << 8) | (b[o + 1] & 0xFF));
    }

    /** The floor cells reachable from (x, y). */
    static boolean[] reach(int x, int y, boolean[] blocked) {
        boolean[] seen = new boolean[W * H];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        seen[index(x, y)] = true;
        queue.add(new int[]{x, y});
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            for (int d = 0; d < 4; d++) {
                int nx = c[0] + DX[d], ny = c[1] + DY[d];
                if (free(nx, ny, blocked) && !seen[index(nx, ny)]) {
                    seen[index(nx, ny)] = true;
                    queue.add(new int[]{nx, ny});
                }
            }
        }
        return seen;
    }

    static final int[] DX = {1, 0, -1, 0}, DY = {0, 1, 0, -1};

    /** A route walked cell by cell; a jump to a cell that is not next door goes round the walls. */
    static final class Route {
        final List<int[]> cells = new ArrayList<>();
        private final boolean[] blocked;
        private int x, y;

        Route(int x, int y, boolean[] blocked) {
            this.x = x;
            this.y = y;
            this.blocked = blocked;
        }

        void to(int tx, int ty) {
            if (tx == x && ty == y) {
                return;
            }
            if (Math.abs(tx - x) + Math.abs(ty - y) > 1) {
                int[] prev = new int[W * H];
                java.util.Arrays.fill(prev, -1);
                ArrayDeque<int[]> queue = new ArrayDeque<>();
                prev[index(x, y)] = index(x, y);
                queue.add(new int[]{x, y});
                while (!queue.isEmpty() && prev[index(tx, ty)] < 0) {
                    int[] c = queue.poll();
                    for (int d = 0; d < 4; d++) {
                        int nx = c[0] + DX[d], ny = c[1] + DY[d];
                        if (free(nx, ny, blocked) && prev[index(nx, ny)] < 0) {
                            prev[index(nx, ny)] = index(c[0], c[1]);
                            queue.add(new int[]{nx, ny});
                        }
                    }
                }
                if (prev[index(tx, ty)] < 0) {
                    return;
                }
                List<int[]> way = new ArrayList<>();
                for (int i = index(tx, ty); i != index(x, y); i = prev[i]) {
                    way.add(new int[]{i % W + X0, i / W + Y0});
                }
                Collections.reverse(way);
                way.remove(way.size() - 1);
                cells.addAll(way);
            }
            cells.add(new int[]{tx, ty});
            x = tx;
            y = ty;
        }

        /** Lanes `spacing` cells apart over a rectangle, visiting the cells where ok is true. */
        void sweep(int x0, int y0, int x1, int y1, int spacing, boolean[] ok) {
            int lanes = (y1 - y0 + spacing) / spacing;
            for (int i = 0; i < lanes; i++) {
                int ly = Math.min(y1, y0 + spacing / 2 + i * spacing);
                for (int k = 0; k <= x1 - x0; k++) {
                    int lx = i % 2 == 0 ? x0 + k : x1 - k;
                    if (inside(lx, ly) && ok[index(lx, ly)]) {
                        to(lx, ly);
                    }
                }
            }
        }

        /** Square rings of growing size round (cx, cy): a spot clean. */
        void spiral(int cx, int cy, boolean[] ok) {
            for (int r = 2; r <= 12; r += 2) {
                ring(cx - r, cy - r, cx + r, cy + r, ok, cx - r, cy + r);
            }
        }

        /** Along the edge of a rectangle, starting from its corner cell nearest (sx, sy). */
        void ring(int x0, int y0, int x1, int y1, boolean[] ok, int sx, int sy) {
            List<int[]> edge = new ArrayList<>();
            for (int v = x0; v < x1; v++) {
                edge.add(new int[]{v, y1});
            }
            for (int v = y1; v > y0; v--) {
                edge.add(new int[]{x1, v});
            }
            for (int v = x1; v > x0; v--) {
                edge.add(new int[]{v, y0});
            }
            for (int v = y0; v < y1; v++) {
                edge.add(new int[]{x0, v});
            }
            int start = 0;
            for (int i = 1; i < edge.size(); i++) {
                int[] a = edge.get(i), b = edge.get(start);
                if (Math.abs(a[0] - sx) + Math.abs(a[1] - sy) < Math.abs(b[0] - sx) + Math.abs(b[1] - sy)) {
                    start = i;
                }
            }
            for (int i = 0; i <= edge.size(); i++) {
                int[] c = edge.get((start + i) % edge.size());
                if (inside(c[0], c[1]) && ok[index(c[0], c[1])]) {
                    to(c[0], c[1]);
                }
            }
        }
    }

    /** Map bytes (run-length triples type, count u16) of the seen cells; bounds gets the grid box. */
    static byte[] encode(boolean[] seen, int[] bounds) {
        int minX = X1, maxX = X0, minY = Y1, maxY = Y0;
        for (int y = Y0; y <= Y1; y++) {
            for (int x = X0; x <= X1; x++) {
                if (seen[index(x, y)]) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (minX > maxX) {
            return null;
        }
        bounds[0] = 750 + maxX;
        bounds[1] = 750 + minX;
        bounds[2] = 750 + maxY;
        bounds[3] = 750 + minY;
        Runs runs = new Runs();
        long next = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                long at = (750L + y) * 1500 + 750 + x;
                runs.add(UNSEEN, at - next);
                runs.add(seen[index(x, y)] ? cell(x, y) : UNSEEN, 1);
                next = at + 1;
            }
        }
        return runs.bytes();
    }

    private static final class Runs {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int type = -1;
        private long count;

        void add(int t, long n) {
            if (n == 0) {
                return;
            }
            if (t != type) {
                flush();
                type = t;
            }
            count += n;
        }

        private void flush() {
            while (count > 0) {
                int c = (int) Math.min(count, 0xFFFF);
                out.write(type);
                out.write(c >> 8);
                out.write(c);
                count -= c;
            }
        }

        byte[] bytes() {
            flush();
            return out.toByteArray();
        }
    }

    /** Path units: a path point v is drawn at 750 + v * 224 / 100 on the grid. */
    static int pathUnit(int cellValue) {
        return Math.round(cellValue * 100 / 224f);
    }
}
