package it.ies.droid.hardware.escposprinter.textparser;

import java.util.Hashtable;

public class PrinterTextParserTag {
    private String tagName = "";
    private Hashtable<String, String> attributes = new Hashtable<>();
    private int length = 0;
    private boolean isCloseTag = false;

    /**
     * Construist un tag depuis une chaine de texte.
     *
     * @param text La chaine de texte.
     */
    public PrinterTextParserTag(String text) {
        // The text must hold at least one non-blank character. Surrounding spaces are dropped and
        // not counted in the length.
        String tag = text.trim(); //Suppression des espaces début et fin.

        // Text not wrapped in "<" and ">" leaves an empty name, no attributes and a length of 0.
        if ((tag.substring(0, 1).equals("<")) && (tag.substring(tag.length() - 1).equals(">"))) { //Début et fin devant correspondre à "<", ">"
            this.length = tag.length();
            int begin = tag.indexOf("<");
            int end = tag.indexOf(">");
            int blank = tag.indexOf(" ");
            // Only a space before the first ">" marks attributes.
            if ((blank == -1) || (blank >= end)) { //Attributs non présent
                // Tag names are lowercased; attribute keys and values keep their case.
                this.tagName = tag.substring(begin + 1, end).toLowerCase();
            } else { //Attributs présent
                this.tagName = tag.substring(begin + 1, blank).toLowerCase();
                String attribute = tag.substring(blank, end).trim();
                //Construction de la liste des attributs...
                while (attribute.contains("='")) {
                    int indexSplit = attribute.indexOf("='");
                    blank = attribute.indexOf("'", indexSplit + 2);
                    String key = attribute.substring(0, indexSplit);
                    String value = attribute.substring(indexSplit + 2, blank);
                    if (!key.equals("")) attributes.put(key, value);
                    attribute = attribute.substring(blank + 1).trim();
                }
            }
            // "</b>" is stored as "b" and flagged as a closing tag.
            if (this.tagName.substring(0, 1).equals("/")) {
                this.tagName = this.tagName.substring(1);
                this.isCloseTag = true;
            }
        }
    }

    /**
     * Obtenir le nom du tag (exemple &lt;b&gt; -&gt; 'b', &lt;/b&gt; -&gt; 'b').
     *
     * @return Le nom du tag.
     */
    public String getTagName() {
        return tagName;
    }

    /**
     * Obtenir la liste des attributs du tag.
     *
     * @return La liste des attributs du tag.
     */
    public Hashtable<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Obtenir un attribut depuis son nom.
     *
     * @param name Le nom de l'attribut.
     * @return La valeur de l'attribut, NULL si l'attribut n'est pas trouvé.
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Vérifier si la liste des attributs contient un attribut spécifique.
     *
     * @param name Nom de l'attribut à rechercher.
     * @return TRUE si l'attribut est trouvé dans la liste, FALSE si l'attribut n'est pas trouvé.
     */
    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    /**
     * Obtenir la longueur du tag.
     *
     * @return La longueur du tag.
     */
    public int getLength() {
        return length;
    }

    /**
     * Indique si le tag est un tag fermant.
     *
     * @return TRUE si c'est un tag fermant, FALSE si ce n'est pas un tag fermant.
     */
    public boolean isCloseTag() { return isCloseTag; }
}
