/*
 * Tests the Propagation simulations end to end by loading the edge list under Data into a
 * GraphStream graph, running main or one simulation, and checking the text it returns or writes.
 * Each simulation test loads a fresh graph through charger. The immunity tests attach a Sante sink
 * before the run, so that every health value set during it is recorded, then check that no node
 * recorded as infected was also immunised. verifierDernierJour reads the graph as the run left it,
 * so it must be called after the simulation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.DefaultGraph;
import org.graphstream.stream.SinkAdapter;
import org.graphstream.stream.file.FileSource;
import org.graphstream.stream.file.FileSourceEdge;
import org.junit.Test;

public class PropagationTest {

    /**
     * Relative path, so the tests must run from the project root.
     */
    private static final String DONNEES = "Data/com-dblp.ungraph.txt";

    /** Loads the shipped edge list the way main does. */
    private static Propagation charger() throws IOException {
        DefaultGraph graph = new DefaultGraph("g");
        FileSource fs = new FileSourceEdge();
        // The graph receives the file's events only while readAll runs; removing the sink
        // afterwards detaches the source from it.
        fs.addSink(graph);
        fs.readAll(DONNEES);
        fs.removeSink(graph);
        return new Propagation(graph);
    }

    /** Records, in order, the nodes whose "health" is set to each value during a simulation. */
    private static class Sante extends SinkAdapter {
        final Set<String> immunises = new HashSet<String>();
        final List<String> infectes = new ArrayList<String>();

        /**
         * Only the "health" attribute counts, and any value other than the two strings is ignored;
         * infectes is a list, so a node infected twice appears twice and each entry is checked.
         */
        private void noter(String nodeId, String attribute, Object value) {
            if (!"health".equals(attribute))
                return;
            if ("immunise".equals(value))
                immunises.add(nodeId);
            else if ("infected".equals(value))
                infectes.add(nodeId);
        }

        @Override
        public void nodeAttributeAdded(String sourceId, long timeId, String nodeId, String attribute, Object value) {
            noter(nodeId, attribute, value);
        }

        @Override
        public void nodeAttributeChanged(String sourceId, long timeId, String nodeId, String attribute,
                Object oldValue, Object newValue) {
            // Using the new value catches a node whose health is set again, for example from
            // healthy to infected.
            noter(nodeId, attribute, newValue);
        }
    }

    private static Sante observer(Propagation p) {
        Sante sante = new Sante();
        // An attribute sink gets only attribute events, which is all Sante needs; it must be
        // attached before the simulation runs.
        p.getG().addAttributeSink(sante);
        return sante;
    }

    /** Checks that the last day's count is the number of nodes whose "health" is "infected". */
    private static void verifierDernierJour(Propagation p, String contenu) {
        String[] lignes = contenu.split("\n");
        int infectes = 0;
        for (Node node : p.getG())
            if ("infected".equals(node.getAttribute("health")))
                infectes++;
        // The last line must read day 90, a space, then the count, so 1200 infected nodes gives
        // "90 1200".
        assertEquals(90 + " " + infectes, lignes[lignes.length - 1]);
    }

    @Test
    public void mainPrintsTheRateAndSavesTheThreeScenarios() throws IOException {
        // Old files are deleted so the line-count check proves main wrote them during this run.
        for (int n = 1; n <= 3; n++)
            new File("dataPropagation/scenario" + n + ".dat").delete();
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // UTF-8 here matches the decoding below; the finally block restores the console even if
        // main throws.
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            Propagation.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // The expected text is the double 15.0 / 7 as Java concatenation prints it, so main must
        // compute the same double.
        assertTrue(console.toString("UTF-8").contains("Le taux de propagation du virus est : " + (15.0 / 7)));
        for (int n = 1; n <= 3; n++)
            assertEquals(90, Files.readAllLines(new File("dataPropagation/scenario" + n + ".dat").toPath()).size());
    }

    @Test
    public void simulation1GivesOneCountPerDay() throws IOException {
        Propagation p = charger();
        String contenu = p.simulation1();
        verifierDernierJour(p, contenu);
        String[] lignes = contenu.split("\n");
        assertEquals(90, lignes.length);
        for (int i = 0; i < 90; i++) {
            String[] jourEtNombre = lignes[i].split(" ");
            // Days are numbered from 1, one per line, in order.
            assertEquals(String.valueOf(i + 1), jourEtNombre[0]);
            int nombre = Integer.parseInt(jourEtNombre[1]);
            assertTrue(nombre >= 0 && nombre <= p.getG().getNodeCount());
        }
    }

    @Test
    public void simulation2NeverInfectsTheImmuneHalf() throws IOException {
        Propagation p = charger();
        Sante sante = observer(p);
        verifierDernierJour(p, p.simulation2());
        // Integer division, so a graph of 7 nodes expects 3 immunised.
        assertEquals(p.getG().getNodeCount() / 2, sante.immunises.size());
        for (String id : sante.infectes)
            assertFalse(id, sante.immunises.contains(id));
    }

    @Test
    public void simulation3NeverInfectsTheImmunisedNeighbours() throws IOException {
        Propagation p = charger();
        Sante sante = observer(p);
        // Each run draws anew; several make a spread that reaches an immunised node all but certain.
        for (int run = 0; run < 10; run++) {
            // The same sink stays attached across runs, so clearing keeps one run's immunised
            // nodes from being checked against another's infections.
            sante.immunises.clear();
            sante.infectes.clear();
            verifierDernierJour(p, p.simulation3());
            for (String id : sante.infectes)
                assertFalse(id, sante.immunises.contains(id));
        }
    }

    @Test
    public void enregistrerLesDonneesWritesTheFile() throws IOException {
        File fichier = new File("dataPropagation/essai.dat");
        fichier.delete();
        charger().enregistrerLesDonnees("essai", "1 2\n2 3\n");
        // The name gains the dataPropagation folder and the .dat suffix, and the content is
        // written exactly as given.
        assertEquals("1 2\n2 3\n", new String(Files.readAllBytes(fichier.toPath()), StandardCharsets.UTF_8));
        fichier.delete();
    }
}
