/*
 * Runs a Processing sketch that shows a floor map with two draggable figures, lighting a lamp
 * whenever a figure stands in one of four touch zones. Each new entry into a zone appends a letter
 * to the path log, and insertPath turns each completed pair of letters into an entry or exit
 * count. The difference numIn-numOut, together with the day/night flag ora, decides whether the
 * phone rings and whether a key press plays the busy tone or the audio guide. Clicks on the corner
 * icon set ora, and the splash screen holds everything until the first mouse press.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;

public class Demo extends PApplet {
  //VARIABILI -------------------------------------
  // contatore persone nella biblioteca
  int numIn, numOut;
  // controllo per far partire la schermata iniziaòle
  boolean play;
  //cartina mappa
  PImage bg;
  //cartina mappa piccola
  PImage presence;
  //bottoni per comando luce in alto
  PImage a, b, c, d;
  //luci e telefono
  PImage light_oriz, light_vert, phone;
  //schermata iniziale
  PImage start;
  //check per la rilevazione del tocco sui punti luce
  boolean checkA, checkB, checkC, checkD, checkPhone;
  Person silvia, erika;

  /**
   * Log of zone letters in the order they were touched; indexPath is the next free slot.
   */
  String[] path;
  int indexPath;

  Minim minim;

  AudioPlayer telephone, walk, pickUp, ghost, audioguida, busyPhone;

  float silvia_prev_x, silvia_prev_y, erika_prev_x, erika_prev_y;

  //schermata di interrogazione
  boolean ora;
  PImage bg2;
  PImage y, n, ok;
  PImage giorno, notte;


  //FUNZIONI -------------------------------------

  //inizializza
  public void setup() {
    size(655, 780);
    background(255);
    imageMode(CENTER);

    //inizializza
    play = false;

    //immagine sfondo
    bg = loadImage("cartina.png");
    presence = loadImage("cartina_presence.jpg");

    //immagini persone
    silvia = new Person("silvia.png");
    erika = new Person("erika.png");

    //-- tasti ----------
    a = loadImage("a.png");
    b = loadImage("b.png");
    c = loadImage("b.png");
    d = loadImage("a.png");
    phone = loadImage("phone.png");

    //-- luci ----------
    light_oriz = loadImage("light_oriz.png");
    light_vert = loadImage("light_vert.png");

    //-- splash screen ----------
    start = loadImage("start.png");

    //check
    checkPhone = true;
    checkA = true;
    checkB = true;
    checkC = true;
    checkD = true;

    path = new String[1000];
    indexPath = 0;

    silvia.x = 160;
    silvia.y = 484;

    erika.x = 130;
    erika.y = 484;

    minim = new Minim(this);
    telephone = minim.loadFile("telephone.mp3");
    pickUp = minim.loadFile("pickUp.wav");
    ghost = minim.loadFile("ghost.mp3");
    audioguida = minim.loadFile("guida.mp3");
    busyPhone = minim.loadFile("busyphone.mp3");

    ora = false;

    bg2 = loadImage("bg.jpg");
    y = loadImage("y.png");
    n = loadImage("n.png");
    ok = loadImage("ok.png");

    giorno = loadImage("day.png");
    notte = loadImage("night.png");
  }

  // mette in gioco le variabili
  public void draw() {
    if (play) {
      //costruisce la cartina
      image(bg, 336, 400);
      image(a, 300, 450);
      image(b, 320, 450);
      image(c, 510, 150);
      image(d, 530, 150);

      //accensione luci sulla base di a e b premuti
      checkA();
      checkB();
      checkC();
      checkD();
      checkPhone();

      //disegna chi aziona i pulsanti (a, b)
      silvia.drawPerson();
      erika.drawPerson();
      //separa le due persone se sono sovrapposte
      checkIncident();
      //disegna il telefono
      image(phone, 336, 320);

      // The icon drawn here is the one that mousePressed hit-tests.
      if (ora)image(notte, width-80, 50);
      else image(giorno, width-80, 50);
    }
    //fa partire la schermata iniziale
    else {
      image(start, 320, 400);
      // Once set, play is never cleared, so the splash shows only until the first press.
      if (mousePressed) play = true;
    }
  }
  //vicino al telefono riproduce l'audioguida o il segnale di occupato
  public void keyPressed() {
    // Any key triggers this. At night with exactly one person counted inside, a figure near the
    // phone hears the busy tone; in every other case it hears the guide.
    if (ora) {
      if (numIn-numOut == 1) {
        if (silvia.isNearPhone() || erika.isNearPhone()) {
          busyPhone.play();
          busyPhone.rewind();
        }
      }
      else if (silvia.isNearPhone() || erika.isNearPhone()) {
        audioguida.play();
        audioguida.rewind();
      }
    }
    else
      if (silvia.isNearPhone() || erika.isNearPhone()) {
        audioguida.play();
        audioguida.rewind();
      }
  }

  public void mousePressed() {
    // With width 655 the day region spans x 530 to 570 and the night region x 590 to 615, both for
    // y 35 to 70.
    if (mouseX > width-125 && mouseX < width-85 && mouseY > 35 && mouseY < 70 ) ora = false;
    if (mouseX > width-65 && mouseX < width-40 && mouseY > 35 && mouseY < 70 ) ora = true;
  }

  //riproduce l'audioguida alla risposta al telefono
  // NON SERVE PIU'
  public void pickUpPhone() {
    if (ora) {
      if (numIn-numOut == 0 && !telephone.isPlaying()) {
        audioguida.play();
        audioguida.rewind();
      }
    }
    else {
      audioguida.play();
      audioguida.rewind();
    }
  }
  public void checkPhone() {
    // The ring flag is re-armed only while exactly one person is counted inside and no figure is
    // near the phone.
    if (numIn-numOut == 1) {
      if (silvia.isNearPhone() || erika.isNearPhone()) {
        // Clearing checkPhone makes the phone ring once per approach rather than on every frame.
        if (ora && checkPhone) {
          checkPhone = false;
          println("GHOOOOOOOST !!!");
          telephone.play();
          telephone.rewind();
        }
      }
      else {
        checkPhone = true;
      }
    }
  }

  public void checkA() {
    if (silvia.isTouchingA() || erika.isTouchingA()) {
      image(light_vert, 300, 490);
      // Edge trigger: the letter is logged once on entering the zone, and leaving the zone re-arms
      // it, so standing still does not flood the path.
      if (checkA) {
        checkA = false;
        insertPath("A");
      }
    }
    else {
      checkA = true;
    }
  }
  public void checkB() {
    if (silvia.isTouchingB() || erika.isTouchingB()) {
      image(light_vert, 320, 490);
      if (checkB) {
        checkB = false;
        insertPath("B");
      }
    }
    else {
      checkB = true;
    }
  }
  public void checkC() {
    if (silvia.isTouchingC() || erika.isTouchingC()) {
      image(light_vert, 510, 190);
      if (checkC) {
        checkC = false;
        // Zone C logs "B" and zone D logs "A", so the upper pair counts in the same way as the
        // lower pair.
        insertPath("B");
      }
    }
    else {
      checkC = true;
    }
  }
  public void checkD() {
    if (silvia.isTouchingD() || erika.isTouchingD()) {
      image(light_vert, 530, 190);
      if (checkD) {
        checkD = false;
        insertPath("A");
      }
    }
    else {
      checkD = true;
    }
  }

  //Gestisce le persone come oggetti
  class Person {
    boolean user;
    float x, y;
    PImage img;

    Person(String fileName) {
      img = loadImage(fileName);
    }

    public void drawPerson() {
      image(img, x, y);
    }

    public boolean isTouchingA() {
      // Bounds are exclusive, so a figure exactly on x 290 or 310 is outside zone A.
      if (x>290 && x<310 && y>480 && y<510)return true;
      return false;
    }
    public boolean isTouchingB() {
      if (x>310 && x<330 && y>480 && y<510)return true;
      return false;
    }
    public boolean isTouchingC() {
      if (x>500 && x<520 && y>150 && y<200)return true;
      return false;
    }
    public boolean isTouchingD() {
      if (x>520 && x<540 && y>150 && y<200)return true;
      return false;
    }

    public boolean isNearPhone() {
      if (x>365 && x<400 && y>300 && y<350)return true;
      return false;
    }
  }

  //registra il passaggio e aggiorna i contatori di entrate e uscite
  public void insertPath(String side) {
    // expand enlarges the full array, so logging continues past the initial 1000 slots.
    if (indexPath == path.length) path = expand(path);
    path[indexPath] = side;
    println("path["+indexPath+"] : "+path[indexPath]);

    indexPath++;

    // Only aligned pairs are judged: slots (0,1), (2,3) and so on. For example, A,B gives numIn 1,
    // then B,A gives numOut 1. A pair A,A changes nothing, and the next letter starts a fresh
    // pair.
    if (indexPath>1 && indexPath%2==0) {
      if (path[indexPath-1] == "B" && path[indexPath-2]=="A") {
        numIn++;
      }
      if (path[indexPath-1] == "A" && path[indexPath-2]=="B") {
        numOut++;
      }
    }
  }

  public void mouseDragged () {
    if (mousePressed) {
      // A figure follows the cursor only when the cursor is within 20 px of its centre. If both
      // figures are under the cursor, both jump to it and end up on the same point.
      if (mouseX > silvia.x-20 && mouseX < silvia.x+20 && mouseY > silvia.y-20 && mouseY < silvia.y+20) {
        silvia.x = mouseX;
        silvia.y = mouseY;
      }

      if (mouseX > erika.x-20 && mouseX < erika.x+20 && mouseY > erika.y-20 && mouseY < erika.y+20) {
        erika.x = mouseX;
        erika.y = mouseY;
      }
    }
  }

  public void checkIncident() {
    // Only exact overlap is caught, as happens after both are dragged together. Erika is then
    // moved 15 px right and 15 px down.
    if (erika.x == silvia.x && erika.y == silvia.y) {
      erika.x+=15;
      erika.y+=15;
    }
  }

  static public void main(String args[]) {
    // Launches the sketch class by name, with a white window background.
    PApplet.main(new String[] { "--bgcolor=#ffffff", "Demo" });
  }
}
