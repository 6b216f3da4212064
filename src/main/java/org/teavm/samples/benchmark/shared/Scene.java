/*
 * Builds a jbox2d world with a static ground slab and a pyramid of dynamic unit boxes, then
 * advances it in fixed 0.01 s steps. Callers either ask for an exact step count through stepFixed
 * or call calculate, which catches the world up to the wall clock at one step per 10 ms since
 * construction. stepsDone is shared by calculate and timeUntilNextStep, so both measure against
 * the same schedule. checksum folds every body's position and angle into one number, so runs can
 * be compared.
 */
package org.teavm.samples.benchmark.shared;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.World;

public class Scene {
    private static final float TIME_STEP = 0.01f;
    private static final long STEP_MILLIS = 10;
    private static final int VELOCITY_ITERATIONS = 20;
    private static final int POSITION_ITERATIONS = 40;
    private static final int PYRAMID_ROWS = 15;

    private final World world = new World(new Vec2(0, -9.8f));
    private final long startMillis;
    private long stepsDone;

    public Scene() {
        // Resting bodies stay awake, so every step still does contact work.
        world.setAllowSleep(false);
        PolygonShape groundShape = new PolygonShape();
        groundShape.setAsBox(40, 1);
        // A BodyDef left at its defaults gives a static body, so the 80 by 2 ground never moves
        // and needs no density.
        world.createBody(new BodyDef()).createFixture(groundShape, 0);

        PolygonShape box = new PolygonShape();
        box.setAsBox(0.5f, 0.5f);
        for (int row = 0; row < PYRAMID_ROWS; row++) {
            for (int i = 0; i < PYRAMID_ROWS - row; i++) {
                // Row r holds 15 - r boxes centred on x = 0. Row 0 spans x = -7 to 7, and row 14
                // is a single box at x = 0. Rows sit 1.1 apart for boxes 1 high, so each row
                // starts slightly above the one below.
                addBody(i - (PYRAMID_ROWS - row - 1) / 2f, 2 + row * 1.1f).createFixture(box, 1);
            }
        }
        startMillis = System.currentTimeMillis();
    }

    private Body addBody(float x, float y) {
        BodyDef def = new BodyDef();
        def.type = BodyType.DYNAMIC;
        def.position.set(x, y);
        return world.createBody(def);
    }

    public void stepFixed(int steps) {
        for (int i = 0; i < steps; i++) {
            world.step(TIME_STEP, VELOCITY_ITERATIONS, POSITION_ITERATIONS);
        }
    }

    // Takes the steps that the wall clock has made due since the scene was built.
    public void calculate() {
        // Integer division drops partial steps. After 35 ms, due is 3, and with stepsDone at 1
        // only 2 steps are taken.
        long due = (System.currentTimeMillis() - startMillis) / STEP_MILLIS;
        stepFixed((int) (due - stepsDone));
        stepsDone = due;
    }

    public int timeUntilNextStep() {
        // This goes negative when stepping has fallen behind the clock.
        return (int) (startMillis + (stepsDone + 1) * STEP_MILLIS - System.currentTimeMillis());
    }

    public double checksum() {
        double sum = 0;
        for (Body body = world.getBodyList(); body != null; body = body.getNext()) {
            sum += body.getPosition().x + body.getPosition().y + body.getAngle();
        }
        return sum;
    }
}
