/*
 * Exercises the grid classes with no window: placeShip's bounds and overlap checks on a 10-square
 * grid, the codes fireAt returns for misses, hits, repeats, sinkings and off-grid shots, and a
 * fleet's trip through getAllShips text into an enemy-side grid.
 */
package tim.battle;

import static org.junit.Assert.*;

import org.junit.Test;

/** The grid rules: placing ships, the codes a shot returns, and the fleet's text form. */
public class BattlefieldTest {

	@Test
	public void placeShipRefusesOffBoardAndOverlappingShips() {
		OFBattlefield field = new OFBattlefield(10, null);
		// A carrier covers five squares, so from x 6 it would pass x 9; from x 5 it just fits, as
		// the later call shows.
		assertFalse(field.placeShip(Battlefield.CARRIER, 6, 0, true));
		assertFalse(field.placeShip(Battlefield.CARRIER, 0, 6, false));
		assertFalse(field.placeShip(Battlefield.SUBMARINE, -1, 0, true));
		assertFalse(field.placeShip(3, 0, 0, true));
		assertTrue(field.placeShip(Battlefield.CARRIER, 5, 0, true));
		assertTrue(field.placeShip(Battlefield.SUBMARINE, 0, 8, false));
		// The destroyer's first square, 7,0, already belongs to the carrier, and the refusal
		// leaves none of its squares behind.
		assertFalse(field.placeShip(Battlefield.DESTROYER, 7, 0, false));
		assertEquals(Battlefield.EMPTY_SQUARE, field.getContents(7, 1));
		// One "type x y H|V;" entry per placed ship, in placing order; refused ships leave no
		// entry.
		assertEquals("8 5 0 H;2 0 8 V;", field.getAllShips());
	}

	@Test
	public void fireAtCodesAndIsAlive() {
		OFBattlefield field = new OFBattlefield(10, null);
		assertFalse(field.isAlive());
		field.placeShip(Battlefield.SUBMARINE, 0, 0, true);
		field.placeShip(Battlefield.DESTROYER, 5, 5, false);
		assertTrue(field.isAlive());

		// The low bit marks a square already fired at: a miss gives 0 and again 1, a hit gives the
		// ship type and again type+1.
		assertEquals(0, field.fireAt(9, 9));
		assertEquals(1, field.fireAt(9, 9));
		assertEquals(Battlefield.SUBMARINE, field.fireAt(0, 0));
		assertEquals(Battlefield.SUBMARINE + 1, field.fireAt(0, 0));
		// The submarine covers 0,0 and 1,0, so its second distinct square sinks it.
		assertEquals(Battlefield.SUBMARINE + Battlefield.SHIP_SUNK, field.fireAt(1, 0));
		assertEquals(Battlefield.OUT_OF_BOUNDS, field.fireAt(10, 0));
		assertEquals(Battlefield.OUT_OF_BOUNDS, field.fireAt(0, -1));
		assertTrue(field.isAlive());

		assertEquals(Battlefield.DESTROYER, field.fireAt(5, 5));
		assertEquals(Battlefield.DESTROYER, field.fireAt(5, 6));
		assertEquals(Battlefield.DESTROYER + Battlefield.SHIP_SUNK, field.fireAt(5, 7));
		assertFalse(field.isAlive());
	}

	@Test
	public void shipsGoThroughTheirTextAndBack() {
		OFBattlefield ours = new OFBattlefield(10, null);
		ours.placeShip(Battlefield.BATTLESHIP, 2, 3, true);
		ours.placeShip(Battlefield.DESTROYER, 9, 7, false);
		EFBattlefield theirs = new EFBattlefield(10, null);
		theirs.showResults(ours.getAllShips());
		assertEquals(ours.getFleet().toString(), theirs.getFleet().toString());
		Ship battleship = theirs.getFleet().get(0);
		// A battleship from 2,3 horizontal covers x 2 to 5.
		assertTrue(battleship.isCovering(5, 3));
		assertFalse(battleship.isCovering(6, 3));
		assertTrue(theirs.getFleet().get(1).isCovering(9, 9));
		theirs.clear();
	}
}
