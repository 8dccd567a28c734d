package indo.rgo.gaming.dev.rgobet;

// The live chat window (hkbchat links), shown as a popup is.
public class LiveChatActivity extends PopupActivity {
}
