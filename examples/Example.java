import br.com.bb.apoiodesenvolvimentoproducao.udi.xml.XMLTool;

import java.util.Arrays;

import org.jdom.Element;

/**
 * Builds a small tree, writes it to the file given as the argument, reads it back and prints its values.
 */
public class Example{

	public static void main(String[] args){
		Element pedido = XMLTool.createElement("pedido");
		XMLTool.addElement(pedido, "cliente", "Maria");
		XMLTool.addElement(pedido, "quantidade", 3);
		Element itens = XMLTool.addElement(pedido, "itens");
		XMLTool.addElement(itens, "item", "caneta");
		XMLTool.addElement(itens, "item", "caderno");

		XMLTool.elementToFile(pedido, args[0]);

		Element lido = XMLTool.fileToElementAbs(args[0]);
		System.out.println("cliente: " + XMLTool.getValue(lido, "cliente"));
		System.out.println("quantidade: " + XMLTool.getInt(lido, "quantidade"));
		System.out.println("itens: " + Arrays.toString(XMLTool.getValues(lido, "itens/item")));
	}//main()

}//Example
