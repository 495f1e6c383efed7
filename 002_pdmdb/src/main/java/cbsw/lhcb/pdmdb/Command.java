package cbsw.lhcb.pdmdb;

import java.awt.Color;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
* Define a PDMDB test command.
* Tester sequences provide a simple, script-like ability to list commands to be emitted to a PDMDB. 
* A test comprises a sequence of Commands, usually packaged as an XML file.
* 
* <p>Each Command is associated with a receiver, identified by the receiver class name and a method 
* name, and an optional String[] argument array. Both receiver (targetClass) and target method 
* (targetMethod) identifiers are required. If the test fails, the target returns a FAIL|target|explanation 
* String, and the sequence is stopped if stopOnFail is set.
* 
* <p>An optional set of TesterResponses are expected in return from execution of this command. 
* For those responses a postProcessor method in TesterSequence may be specified. 
*/
@XmlAccessorType(XmlAccessType.NONE)// Required
public class Command {
	/** User-defined description */
	@XmlAttribute String label;

	/** Method in Receiver to be targeted */
	@XmlAttribute private String targetMethod;
	/** Receiver: class in cbsw.lhcb.pdmdb holding the target method */
	@XmlAttribute private String targetClass;
	@XmlAttribute private boolean stopOnFail;
	@XmlAttribute private boolean pause;
	/** String arguments obtained from XML Command - if any. 
	 * Multiple arguments are delimited by a single ? character */
	@XmlAttribute private String data;
	/** Expected message response */
	@XmlElement(name="response") private ArrayList<TesterResponse>responseList;

	/** A textfield that can be supplied to show the progress of the Command, 
	 * including the sequence number and opcode of each response received.
	 * Null if not used.
	 */
	private JTextField statusTF;
	/** A button coloured YELLOW while running, ORANGE while awaiting responses and GREEN when passed */
	private JButton button;

	/**
	 * Execute the contents of this Command by invoking the target method on the target class, 
	 * with the pre-configured String arguments.
	 <p>A single call can optionally cause several consecutive responses to be received.
	 <p>Any failure, or a FAIL with stopOnFail set, causes an Exception.
	 <p>Optionally, a postProcessor can be applied to each response.
	 */
	public void go() throws Exception {
		try {
			String[] cmds; 
			if(data==null) cmds=new String[]{""};
			else cmds=data.split("\\?");
			if(button!=null) button.setBackground(Color.YELLOW);
			for(String cmd : cmds) {
				// A null textfield is assumed to mean a non-interactive application, so status output goes via a Console
				if(statusTF!=null && targetClass.equals("PdmdbModuleTester")) {
					statusTF.setText((PdmdbModuleTester.getCmdSeq()+1)+">");
				}
				if(!targetClass.equals("PdmdbModuleTester")) TesterSequence.logMessage(">["+LocalTime.now().toString()+"] "+targetClass+"."+targetMethod+"("+cmd+")\n");
				String[] cmdTokens=cmd.split("\\|");
				String result=(String) exec(Class.forName("cbsw.lhcb.pdmdb."+targetClass), targetMethod, cmdTokens);
				TesterSequence.logMessage("<["+LocalTime.now().toString()+"] "+result+"\n");
				String[] t=result.split("\\|");
				String status=t[0];
				if(status.equals("OK") || (status.equals("FAIL") && !stopOnFail)) {
				}
				else throw new RuntimeException(result);
				// OK or soft fail and continue
				if(responseList!=null) {
					if(button!=null) button.setBackground(Color.ORANGE);
					for(TesterResponse responseItem : responseList) {
						if(responseItem.incrementSequenceNumber) PdmdbModuleTester.rxSeq+=1;
						String[] rxMessage=PdmdbModuleTester.readResponse(responseItem.timeout);
						if(rxMessage==null) throw new NullPointerException("readResponse() returned null");
						if(rxMessage.length<2) throw new NoSuchElementException("readResponse() returned insufficient tokens ");
						// Show the response sequence number and opcode
						if(statusTF!=null) statusTF.setText(statusTF.getText()
								+"|"+rxMessage[0]
								+">"+rxMessage[1]);
						// Test if sequence numbers mismatch
						if(Integer.parseInt(rxMessage[0]) != PdmdbModuleTester.rxSeq) throw new RuntimeException("Out-of-sequence response to targetMethod "+targetMethod+" "+rxMessage[0]+"|"+rxMessage[1]);
						if(rxMessage[1].equals("ACK_ERROR")) throw new RuntimeException("ACK_ERROR received for targetMethod "+targetMethod);
						if(!rxMessage[1].equals(responseItem.opcode)) throw new UnsupportedOperationException("Unexpected response "+rxMessage[1]+"!="+responseItem.opcode);
						// Check for valid test response
						if(rxMessage[rxMessage.length-1].startsWith("TEST_STATUS=ERROR")) throw new RuntimeException("TEST_STATUS=ERROR for targetMethod "+targetMethod);
						// On reception, fire a processor with message
						if(responseItem.postProcessor!=null) {
							String postResult=(String) exec(Class.forName("cbsw.lhcb.pdmdb.TesterSequence"), responseItem.postProcessor, rxMessage);
							t=postResult.split("\\|");
							status=t[0];
							if(status.equals("OK") || (status.equals("FAIL") && !stopOnFail)) {
								// OK or soft fail and continue
							}
							else throw new RuntimeException(postResult);
						}
					}
				}
			}
			if(button!=null) button.setBackground(Color.GREEN);
		} catch (Exception e) {
			throw new Exception("Command.go(): "+e+" for "+targetMethod+"["+data+"]");
		}
	}

	/** Execute local method if possible, returning its String response */
	public static Object exec(Class<?> rc, String methodName, String[] mds) {
		Object result=null;
		try {
			Method method=rc.getMethod(methodName, new Class[] {String[].class});
			result=method.invoke(rc, new Object[] {mds});
		} catch (Exception e) {
			// A missing method, or the exception that it threw, goes to the caller.
			throw new RuntimeException(String.format("Command.exec(): %s for %s.%s()", e instanceof InvocationTargetException ? e.getCause() : e, rc, methodName));
		}
		return result;
	}	
	
	/** Execute arbitrary shell command in the test directory */
	public static String shell(String[] cmd) {
		String s="FAIL|Command.shell";
		try {
			// All of the command's output is read, then the command is awaited.
			Process process=Runtime.getRuntime().exec(cmd, null, TesterSequence.testDirectory.toFile());
			try(InputStream in=process.getInputStream()) { s=new String(in.readAllBytes()); }
			process.waitFor();
		} catch (Exception e) {
			System.err.println("Command.shell(): "+e);
			s="FAIL|Command.shell|"+e;
		}
		return s;
	}
	
	/** Set the Command to display its status in the supplied textfield
	 * @param tf a non-interactive textfield 
	 */
	public void setStatusTextField(JTextField tf) {
		this.statusTF=tf;
	}
	public void setButton(JButton b) {
		this.button=b;
	}
	/** clear the previous status */
	public void clearStatus() {
		if(statusTF!=null) statusTF.setText("");
		if(button!=null) button.setBackground(new Color(220,220,220));
	}
		
	
}
