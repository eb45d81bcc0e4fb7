/*
 * Runs day-by-day epidemic simulations on one graph loaded from an edge-list file, and prints
 * network statistics that compare the spreading rate with an epidemic threshold. Each simulation
 * first sets a "health" attribute on every node and picks a patient zero. It then spreads
 * infection along edges and heals nodes at random for 90 days, building one "day count" text line
 * per day. The three simulations share this loop and differ in which nodes are marked immune and
 * kept from infection. main loads the graph, prints the statistics and saves each scenario's output
 * through enregistrerLesDonnees.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.graphstream.algorithm.Toolkit;
import org.graphstream.graph.Edge;
import org.graphstream.graph.Graph;
import org.graphstream.graph.Node;
import org.graphstream.graph.implementations.DefaultGraph;
import org.graphstream.stream.file.FileSource;
import org.graphstream.stream.file.FileSourceEdge;

public class Propagation {

    /**
     * Shared by all simulations, which overwrite its nodes' "health" attributes, so each run
     * replaces the state left by the previous one.
     */
    private Graph g;

    public Propagation(Graph g) throws IOException {
        this.g = g;
    }

    public Graph getG() {
        return g;
    }

    public void enregistrerLesDonnees(String filename, String contenu) {
        try {
            // For example "scenario3" becomes the working directory plus
            // dataPropagation/scenario3.dat; the folder is not created here, so FileWriter throws
            // if it is absent.
            String filepath = System.getProperty("user.dir") + File.separator + "dataPropagation/" + filename + ".dat";
            System.out.println("Ecriture du fichier : " + filepath);
            FileWriter fw = new FileWriter(filepath);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(contenu);
            bw.close();
        } catch (IOException e) {
            // The exception is only printed; the caller gets no signal that the file was not
            // written.
            e.printStackTrace();
        }
    }

    /**
     * No immunisation. infected holds the nodes spreading today, and temp the nodes infected and
     * not yet healed; each returned line is the day number and infected.size() after that day's
     * healing pass.
     */
    public String simulation1() {

        String contenu = ""; /* fichier de sortie */
        int nbJour = 90; /* Les données se basent sur une durée de 90 jours */

        /* Tous les nœuds sont sains, puis choix aléatoire d'un nœud patient0 */
        for (Node node : getG()) {
            node.addAttribute("health", "healthy");
        }
        Node patientZero = Toolkit.randomNode(getG());
        patientZero.addAttribute("health", "infected");

        ArrayList<Node> infected = new ArrayList<Node>();
        infected.add(patientZero);
        ArrayList<Node> temp = new ArrayList<Node>();

        Random r = new Random();
        /* On placera la valeur dans notre fichier de données */
        for (int i = 0; i < nbJour; i++) {
            // Each spreading node is added to temp if absent; with probability 1/7 it then infects
            // all its neighbours not yet in temp at once, rather than each neighbour separately.
            for (Node node : infected) {
                if (!temp.contains(node))
                    temp.add(node);
                // nextInt(7) yields 0..6, so the value is 1..7 and equals 1 one time in seven,
                // matching β = 1/7 in main.
                double probaToInfected = r.nextInt(7) + 1;
                if (probaToInfected == 1) {
                    for (Edge e : node) {
                        Node voisin = e.getOpposite(node);
                        // The temp check stops a node from being added twice; a healed neighbour has
                        // left temp and can be infected again.
                        if (!temp.contains(voisin)) {
                            voisin.setAttribute("health", "infected");
                            temp.add(voisin);
                        }
                    }
                }
            }
            // Cleared only after the for-each loop ends, because changing a list while iterating
            // over it throws ConcurrentModificationException.
            infected.clear();
            for (Node node : temp) {
                // The value is 1..15 and equals 1 with probability 1/15 (µ in main); a node still
                // infected counts as infected unless its roll is 1.
                double probaToHealthy = r.nextInt(15) + 1;
                if (probaToHealthy == 1) {
                    node.setAttribute("health", "healthy");
                } else {
                    infected.add(node);
                }
            }
            temp.retainAll(new HashSet<Node>(infected)); /* les nœuds guéris quittent temp */
            // For example, day 1 ending with 3 infected nodes appends "1 3\n".
            contenu += (i + 1) + " " + infected.size() + "\n";
        }

        return contenu;
    }

    /**
     * Same process as simulation1, except that a random half of the nodes is marked "immunise"
     * beforehand and can never be infected.
     */
    public String simulation2() {
        String contenu = ""; /* fichier de sortie */
        Random r = new Random();
        int nbJour = 90; /* Les données se basent sur une durée de 90 jours */

        /* Tous les nœuds sont initialement sains */
        for (Node node : getG()) {
            node.addAttribute("health", "healthy");
        }

        /* Définir l'ensemble des nœuds immunisés I. */
        List<Node> l = Toolkit.randomNodeSet(getG(), (getG().getNodeCount()) / 2);
        for (Node node : l) {
            node.addAttribute("health", "immunise");
        }

        /* Choisir un patient zéro dans l'ensemble :S = V \I */
        Set<Node> immunises = new HashSet<Node>(l);
        List<Node> sains = new ArrayList<Node>();
        for (Node node : getG()) {
            if (!immunises.contains(node))
                sains.add(node);
        }
        // nextInt needs a positive bound, so the graph must have at least one node.
        int k = r.nextInt(sains.size());
        Node patientZero = sains.get(k);
        patientZero.addAttribute("health", "infected");

        ArrayList<Node> infected = new ArrayList<Node>();
        infected.add(patientZero);
        ArrayList<Node> temp = new ArrayList<Node>();

        /* On placera la valeur dans notre fichier de données */
        for (int i = 0; i < nbJour; i++) {
            for (Node node : infected) {
                if (!temp.contains(node))
                    temp.add(node);
                double probaToInfected = r.nextInt(7) + 1;
                if (probaToInfected == 1) {
                    for (Edge e : node) {
                        Node voisin = e.getOpposite(node);
                        // Besides the temp check, nodes in l are skipped, so infection only
                        // reaches nodes outside the immunised half.
                        if (!temp.contains(voisin) && !l.contains(voisin)) {
                            voisin.setAttribute("health", "infected");
                            temp.add(voisin);
                        }
                    }
                }
            }
            infected.clear();
            for (Node node : temp) {
                double probaToHealthy = r.nextInt(15) + 1;
                if (probaToHealthy == 1) {
                    node.setAttribute("health", "healthy");
                } else {
                    infected.add(node);
                }
            }
            temp.retainAll(new HashSet<Node>(infected)); /* les nœuds guéris quittent temp */
            contenu += (i + 1) + " " + infected.size() + "\n";
        }

        return contenu;
    }

    /**
     * Each node in a random half of the graph names one random neighbour to immunise, following
     * the recommendation idea in the comment below; the spreading and healing loop is the same as
     * in simulation2.
     */
    public String simulation3() {
        String contenu = ""; /* fichier de sortie */
        Random r = new Random();
        int nbJour = 90; /* Les données se basent sur une durée de 90 jours */
        /* Tous les nœuds sont initialement sains */
        for (Node node : getG()) {
            node.addAttribute("health", "healthy");
        }
        ArrayList<Node> immunise = new ArrayList<Node>();
        /* Choisir aléatoirement la moitié des nœuds du graphe. */
        List<Node> l = Toolkit.randomNodeSet(getG(), (getG().getNodeCount()) / 2);
        for (Node node : l) {
            /*
             * On choisit, pour chaque nœud, un voisin à immuniser. Autrement dit, on
             * simulera le fait de recommander un médecin à une personne.
             */
            Node nodeImmunise = node.getEdge(r.nextInt(node.getDegree())).getOpposite(node);
            nodeImmunise.setAttribute("health", "immunise");
            immunise.add(nodeImmunise);
        }

        /* Choix aléatoire du patient0 parmi les nœuds non immunisés */
        Node patientZero;
        do {
            patientZero = Toolkit.randomNode(getG());
        } while (immunise.contains(patientZero));
        patientZero.addAttribute("health", "infected");

        ArrayList<Node> infected = new ArrayList<Node>();
        infected.add(patientZero);
        ArrayList<Node> temp = new ArrayList<Node>();

        for (int i = 0; i < nbJour; i++) {
            for (Node node : infected) {
                if (!temp.contains(node))
                    temp.add(node);
                double probaToInfected = r.nextInt(7) + 1;
                if (probaToInfected == 1) {
                    for (Edge e : node) {
                        Node voisin = e.getOpposite(node);
                        // The immunised neighbours are excluded from infection, along with nodes
                        // already in temp.
                        if (!temp.contains(voisin) && !immunise.contains(voisin)) {
                            voisin.setAttribute("health", "infected");
                            temp.add(voisin);
                        }
                    }
                }
            }
            infected.clear();
            for (Node node : temp) {
                double probaToHealthy = r.nextInt(15) + 1;
                if (probaToHealthy == 1) {
                    node.setAttribute("health", "healthy");
                } else {
                    infected.add(node);
                }
            }
            temp.retainAll(new HashSet<Node>(infected)); /* les nœuds guéris quittent temp */
            contenu += (i + 1) + " " + infected.size() + "\n";
        }

        return contenu;
    }

    /**
     * Prints β/µ and the two thresholds, then runs the three scenarios and saves each one under
     * its heading.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("Projet propagation dans des réseaux :");
        /* Import de l'unique graphe utilisé pour la totalité du projet */
        String filePath = "Data/com-dblp.ungraph.txt";
        DefaultGraph graph = new DefaultGraph("g");
        FileSource fs = new FileSourceEdge();
        fs.addSink(graph);
        try {
            // A read error stops the program rather than leaving an empty or partial graph.
            fs.readAll(filePath);
        } finally {
            // Detached in finally, so the graph stops listening to the source whether or not
            // reading succeeded.
            fs.removeSink(graph);
        }

        Propagation p = new Propagation(graph);
        System.out.println("*************************************************");
        System.out.println("La question numéro 1: ");
        /* β : probabilité de contamination, µ : probabilité de guérison */
        double β = 1.0 / 7;
        double µ = 1.0 / 15;

        // With β = 1/7 and µ = 1/15 the rate is 15/7 ≈ 2.14.
        System.out.println("Le taux de propagation du virus est : " + β / µ);
        /* Le degré moyen du graphe : <k> = (1/|V|) * Sum{k[v]} */
        int[] dd = Toolkit.degreeDistribution(graph);

        double degreMoyen = Toolkit.averageDegree(graph);
        double degreCarreMoyen = 0.0;
        /*
         * On utilise le degré carré moyen: <k**2> = (1/|V|) * Sum{k[v]**2}
         * Cette valeur correspond au second moment de la distribution de degré : <k**2>
         * = Sum{P(k)k**2}.
         */
        for (int i = 0; i < dd.length; i++) {
            // dd[i] counts nodes of degree i, so dd[i]/N is P(i) and the loop sums i²·P(i).
            // Example: degrees 1, 1, 2 give dd = [0, 2, 1], so <k²> = (1·2 + 4·1)/3 = 2, <k> =
            // 4/3, and the threshold is (4/3)/2 ≈ 0.67.
            if (dd[i] != 0)
                degreCarreMoyen = degreCarreMoyen + Math.pow(i, 2) * ((double) dd[i] / graph.getNodeCount());
        }

        /* Calcul du seuil épidémique : λc = <k> / <k**2> */
        System.out.println("Le seuil épidémique du réseau : " +
                degreMoyen / degreCarreMoyen);

        /*
         * Seuil épidémique théorique pour un réseau aléatoire du même degré moyen: λc =
         * 1 / (<k> + 1)
         */
        System.out.println("Le seuil théorique d'un réseau aléatoire du même degré moyen : " +
                1 / (degreMoyen + 1));
        System.out.println("*************************************************");
        System.out.println("La premier simulation :");
        p.enregistrerLesDonnees("scenario1", p.simulation1());
        System.out.println("*************************************************");
        System.out.println("La deuxième simulation :");
        p.enregistrerLesDonnees("scenario2", p.simulation2());
        System.out.println("*************************************************");
        System.out.println("La 3ieme simulation :");
        // The simulation text goes straight to the file; the console shows only the file path.
        p.enregistrerLesDonnees("scenario3", p.simulation3());

    }

}
