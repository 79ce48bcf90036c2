# A short DalriRix program: run it with the README's start command.
name = inputString("What is your name?", init="World")
repeat 3:
    print "Hello,", name
colors = [makeColor("red"), makeColor("rgb", 0, 0.5, 1)]
print "Colors:", colors
print "Words:", getWordsFromMask("c?t")
msgDlg("Goodbye,", name, title="hello.py")
