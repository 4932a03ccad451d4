package br.com.bb.apoiodesenvolvimentoproducao.udi.xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Static helpers over JDOM trees. Paths are slash-separated child names relative to the given
 * element, for example "a/b/c". The given element's own name is never part of the path.
 */
public class XMLTool{

	/**
	 * Adiciona um elemento filho com o valor informado a um pai. Se ja existir um filho com o mesmo nome, o novo elemento sera seu irmao.
	 */
	public static Element addElement(Element e, String childName, String childValue){
		if ((e == null) || (childName == null) || (childValue == null)) throw new XMLException("O metodo addElement() nao permite argumentos nulos");

		Element newChild = addElement(e, childName);
		newChild.setText(childValue);
		return newChild;
	}//addElement()

	/**
	 * Cria um elemento filho, adiciona-o ao pai e o retorna.
	 */
	public static Element addElement(Element e, String childName){
		if ((e == null) || (childName == null)) throw new XMLException("O metodo - addElement - nao permite argumentos nulos");

		Element newChild = new Element(childName);
		e.addContent(newChild);

		return newChild;
	}//addElement()

	public static Element addElement(Element e, String childName, int childValue){
		return addElement(e, childName, String.valueOf(childValue));
	}//addElement()

	public static Element addElement(Element e, String childName, long childValue){
		return addElement(e, childName, String.valueOf(childValue));
	}//addElement()

	public static Element addElement(Element e, String childName, double childValue){
		return addElement(e, childName, String.valueOf(childValue));
	}//addElement()

	public static Element addElement(Element e, String childName, float childValue){
		return addElement(e, childName, String.valueOf(childValue));
	}//addElement()

	public static Element addElement(Element e, String childName, Date childValue){
		// SimpleDateFormat() uses the default locale's pattern, and getDate parses with that same
		// pattern, so values round-trip only under the same locale.
		return addElement(e, childName, new SimpleDateFormat().format(childValue));
	}//addElement()

	public static boolean addElement(Element father, Element child){
		if ((father == null) || (child == null)) throw new XMLException("O metodo addElement(Element, String, String) nao permite argumentos nulos");
		father.addContent(child);
		return true;
	}//addElement()

	/**
	 * Cria um elemento e associa um valor a ele.
	 */
	public static Element createElement(String name, String value){
		if (name == null) throw new XMLException("O metodo addElement(Element, String, String) nao permite argumentos nulos");

		Element e = new Element(name);

		// A null value and an empty value both leave the element without text content.
		if ((value != null) && (!value.equals(""))){
			e.addContent(value);
		}//if

		return e;
	}//createElement()

	public static Element createElement(String name){
		if (name == null) throw new XMLException("XMLTool.createElements(String) nao permite argumento nulo");
		return new Element(name);
	}//createElement()

	public static String getName(Element e){
		if (e == null) return null;
		return e.getName();
	}//getName()

	/**
	 * A filosofia de busca de elemento eh similar a uma propagacao em uma arvore. De inicio uma onda eh mandada para os filhos paternos caso
	 * estes possuam outros filhos. Este processo eh repetido recursivamente.
	 */
	public static Element getElement(Element father, String childName){
		if ((father == null) || (childName == null)) throw new XMLException("O metodo getElement(Element, String) nao permite argumentos nulos");

		// An empty path, or one made only of slashes, gives an empty list, and get(0) then throws
		// IndexOutOfBoundsException.
		ArrayList names = listPath(childName);

		return getElementInternal(father, (String)names.get(0), names, 0);
	}//getElement()

	/**
	 * Retorna o primeiro elemento encontrado no caminho junto com todos os seus irmaos de mesmo nome.
	 */
	public static Element[] getElements(Element father, String childrenName){
		if ((father == null) || (childrenName == null)) throw new XMLException("O metodo getElements(Element, String) nao permite argumentos nulos");

		ArrayList names = listPath(childrenName);
		System.out.println(names.get(names.size()-1));

		// Only the parent of the first match is scanned, so same-named elements under other
		// branches are not returned. For "a/b" with two <a> elements that each hold <b>, only the
		// <b> elements of the first matching <a> come back.
		Element child = getElement(father, childrenName);

		if (child == null) return new Element[0];
		else child = child.getParent();

		List children = child.getChildren((String)names.get(names.size()-1));

		return makeElementArray(children);
	}//getElements(String)

	public static String getValue(Element e, String childName){
		if ((e == null) || (childName == null)) throw new XMLException("O metodo getValue(Element, String) nao permite argumentos nulos");

		Element resp = getElement(e, childName);

		if (resp == null) return null;
		else return getValue(resp);
	}//getValue

	public static String[] getValues(Element e, String childrenName){
		if ((e == null) || (childrenName == null)) throw new XMLException("O metodo getValues(Element, String, String) nao permite argumentos nulos");

		Element[] children = getElements(e, childrenName);
		int length = children.length;

		String[] values = new String[length];

		for (int i=0; i<length; i++){
			values[i] = getValue(children[i]);
		}//for

		return values;
	}//getValues();

	public static Element changeValue(Element e, String path, String newValue){
		if ((e == null) || (path == null) || (newValue == null))
			throw new XMLException("O metodo changeValue(Element, String, String) nao permite argumentos nulos");

		// Null means no element matched and nothing changed. setText replaces all content of the
		// target, including any child elements.
		Element child = getElement(e, path);
		if (child == null) return null;
		child.setText(newValue);
		return child;
	}

	public static Element removeElement(Element e, String path){
		if ((e == null) || (path == null)) throw new XMLException("O metodo removeElement(Element, String, String) nao permite argumentos nulos");

		Element child = getElement(e, path);
		if (child == null) return null;
		else{
			Element father = child.getParent();
			if(father == null)
				throw new XMLException("XMLTool.removeElement: O elemento " + child.getName() +
									   " corresponde ao elemento raiz e, portanto, nao pode ser removido");
			// At the last path level getElement returns the first child with that name under
			// father, so removing by name removes this same element.
			father.removeChild(child.getName());
			return child;
		}
	}

	//************************************************ Modo Especial *********************************************************************

	/**
	 * Retorna os filhos do argumento e.
	 */
	public static Element[] getElements(Element e){
		if (e == null) throw new XMLException("O metodo getElements(Element) nao permite argumento nulo");

		return makeElementArray(e.getChildren());
	}//getElements(Element)

	 /**
	  * Retorna o texto contido no elemento e. Lanca XMLException se o argumento e for null.
	  */
	 public static String getValue(Element e){
		 if (e == null) throw new XMLException("O metodo getValue(Element) nao permite argumento nulo");

		 return e.getText();
	 }//getValue(Element);

	/**
	 * A missing child makes getValue(null) throw XMLException, while an empty child returns null.
	 */
	public static Integer getInt(Element father, String childName){
		Element child = getElement(father, childName);
		return getInt(child);
	}//getInt(Element, String)

	/**
	 * Empty text gives null. Surrounding spaces are not trimmed, so " 5" fails to parse and raises
	 * XMLException naming the element.
	 */
	public static Integer getInt(Element e){
		String value = getValue(e);
		if (value.equals("")) return null;

		try{
			return new Integer(Integer.parseInt(value));
		}catch(NumberFormatException e1){
			 throw new XMLException("XMLTool.getInt: Nao foi possivel converter o valor " + value + " para java.lang.Integer."
									 + " Erro no elemento " + e.getName());
		}
	}//getInt(Element)

	public static Long getLong(Element father, String childName){
		Element child = getElement(father, childName);
		return getLong(child);
	}//getLong(Element, String)

	/**
	 * Same rules as getInt(Element): empty text gives null, and unparsable text raises
	 * XMLException.
	 */
	public static Long getLong(Element e){
		String value = getValue(e);
		if (value.equals("")) return null;

		try{
			return new Long(Long.parseLong(value));
		}catch(NumberFormatException e1){
			 throw new XMLException("XMLTool.getLong: Nao foi possivel converter o valor " + value + " para java.lang.Long."
									 + " Erro no elemento " + e.getName());
		}
	}//getLong(Element)

	public static Date getDate(Element e){
		String value = getValue(e);
		// getText returns "" rather than null for an element without text: as in getInt, empty
		// text gives null.
		if (value.equals("")) return null;

		DateFormat df = new SimpleDateFormat();

		try{
			return df.parse(value);
		}catch(ParseException e1){
			 throw new XMLException("XMLTool.getDate: Nao foi possivel converter o valor " + value + " para java.util.Date."
									 + " Erro no elemento " + e.getName());
		}
	}//getDate(Element)

	public static Double getDouble(Element father, String childName){
		Element child = getElement(father, childName);
		return getDouble(child);
	}//getDouble(Element, String)

	public static Double getDouble(Element e){
		String value = getValue(e);
		if (value.equals("")) return null;

		try{
			return new Double(Double.parseDouble(value));
		}catch(NumberFormatException e1){
			 throw new XMLException("XMLTool.getDouble: Nao foi possivel converter o valor " + value + " para java.lang.Double."
									 + " Erro no elemento " + e.getName());
		}
	}//getDouble(Element)

	public static Float getFloat(Element father, String childName){
		Element child = getElement(father, childName);
		return getFloat(child);
	}//getFloat(Element, String)

	public static Float getFloat(Element e){
		String value = getValue(e);
		if (value.equals("")) return null;

		try{
			return new Float(Float.parseFloat(value));
		}catch(NumberFormatException e1){
			 throw new XMLException("XMLTool.getFloat: Nao foi possivel converter o valor " + value + " para java.lang.Float."
									 + " Erro no elemento " + e.getName());
		}
	}//getFloat(Element)

	/**
	 * Gera o arquivo filePath xml com o root sendo Element. Detalhe: Se o element nao for o root ele mesmo deve fazer os ajustes
	 * necessarios.
	 */
	public static void elementToFile(Element e, String filePath){
		try{
			if ((e == null) || (filePath == null)) throw new XMLException("O metodo XMLTool.elementToFile(Element, String) nao permite argumentos nulos");

			FileWriter writer = new FileWriter(filePath);
			// Output uses a two-space indent with newlines enabled. FileWriter overwrites an
			// existing file and writes in the platform default encoding.
			XMLOutputter outputter = new XMLOutputter("  ", true);
			try{
				outputter.output(e, writer);
			}finally{
				writer.close();
			}
		}catch (IOException ioex){
			throw new XMLException("XMLTool.elementToFile: Ocorreu um erro de I/O durante a manipulacao do arquivo " +
								       ioex.getMessage());
		}//catch
	}//elementToFile()

	//******************************************* Metodos Para Utilitarios Internos ************************************************

	/**
	 * O metodo recursivo é utilizado na busca do elemento desejado no contexto de getElement(Element, String) e getElements(Element, String).
	 */
	public static Element getElementInternal(Element father, String childName, ArrayList names, int index){
		// index is the position of childName in names. The search is depth-first and returns the
		// first element that completes the whole path, trying later siblings only when an earlier
		// branch yields nothing.
		Iterator itr = father.getChildren(childName).iterator();
		boolean carryOn = true;
		Element child = null;

		// On the last segment, the first child with that name is the result.
		if (itr.hasNext() && (index+1 == names.size())) return (Element)itr.next();

		Element next = null;
		while (itr.hasNext() && carryOn){
			next = (Element)itr.next();
			child = getElementInternal(next, (String)names.get(index+1), names, index+1);
			// A result is accepted only when it carries the last segment's name, so a null from a
			// dead-end branch moves the search on to the next sibling.
			if ((child != null) && (child.getName().equals(names.get(names.size()-1)))) carryOn = false;
		}//while

		// Null when no branch completes the path, including when father has no child named
		// childName.
		return child;
	}//getElementInternal()

	private static Element[] makeElementArray(List list){
		int size = list.size();
		Element[] listElems = new Element[size];

		for (int i=0; i<size; i++) listElems[i] = (Element)list.get(i);

		return listElems;
	}

	private static ArrayList listPath(String path){
		ArrayList list = new ArrayList();

		StringTokenizer tokens = new StringTokenizer(path, "/");
		while(tokens.hasMoreTokens()){
			list.add(tokens.nextToken());
		}//while

		return list;
	}//listPath()

	/**
	 * Cria o parser com entidades externas e DTDs externos desativados.
	 */
	private static SAXBuilder createBuilder(){
		SAXBuilder builder = new SAXBuilder();
		// Turning off external parameter entities and external DTD loading, and answering every
		// external entity with empty input, keeps parsing from reading resources that the document
		// references. build() sets external general entities back to its expand-entities setting,
		// so the first feature alone does not stop them: the resolver does.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		return builder;
	}//createBuilder()

	public Element fileToElement(InputStream is){
		System.out.print("\n==========================XMLTOOL========");
		try{
			System.out.println("versao sem getStringXML");
			// The stream is parsed as given, without the whitespace collapsing that
			// fileToElementAbs applies.
			Document doc = createBuilder().build(is);

		return doc.getRootElement();

	}catch(IOException ioex){
		throw new XMLException("XMLTool.fileToElement(String): Ocorreu um erro de I/O durante a manipulacao do arquivo " +
							   ioex.getMessage());
	}catch(JDOMException jex){
		throw new XMLException("XMLTool.fileToElement(String): Ocorreu um erro durante a manipulacao da arvore XML " +
							   jex.getMessage());
	}
}

public static Element fileToElementAbs(String filePath){

    if (filePath == null) throw new XMLException("XMLTool.fileToElement(String) nao permite argumento nulo");

		try{
			// The file is read, and getStringXML re-encodes it, as ISO8859-1, which maps each byte to
			// one char and back, so the parser gets the file's own bytes and finds their encoding.
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "ISO8859-1"));
			InputStream is;
			try{
				is = new ByteArrayInputStream(getStringXML(in));
			}finally{
				in.close();
			}
			Document doc = createBuilder().build(is);

		return doc.getRootElement();

	}catch(IOException ioex){
		throw new XMLException("XMLTool.fileToElement(String): Ocorreu um erro de I/O durante a manipulacao do arquivo " +
							   ioex.getMessage());
	}catch(JDOMException jex){
		throw new XMLException("XMLTool.fileToElement(String): Ocorreu um erro durante a manipulacao da arvore XML " +
							   jex.getMessage());
	}//catch
}//fileToElementAbs()


/**
 * Collapses whitespace. Line breaks count as whitespace, whitespace between tags is dropped,
 * and runs inside text become one space. Example: "<a>\n  hello   world\n</a>" gives "<a>hello
 * world</a>", and "foo\nbar" becomes "foo bar".
 */
private static byte[] getStringXML(BufferedReader in) throws IOException{
	String s = null;
    StringBuffer buffer = new StringBuffer();
    while((s=in.readLine()) != null) buffer.append(s).append('\n');

    StringTokenizer tokens = new StringTokenizer(buffer.toString());
    buffer = new StringBuffer();

    // '$' is only a value other than '>', so a first token that does not start with '<' still gets
    // a leading space.
    char lastChar = '$';

    // With no tokens (empty or whitespace-only input), the first nextToken() throws
    // NoSuchElementException.
    do{
    	String token = tokens.nextToken();
    	char firstChar = token.charAt(0);
    	if ((lastChar != '>') && (firstChar != '<')) token = new StringBuffer(" ").append(token).toString();
    	buffer.append(token);
    	lastChar = token.charAt(token.length()-1);
    }while(tokens.hasMoreTokens());

	return buffer.toString().getBytes("ISO8859-1");
}

}//XMLTool
